/* Stand-in for Google Play services (not the real library): a plain replacement so that the app runs without the Play services app. */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /** The stand-in stands for Play services being present. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
