/* Stand-in for Google Play services (not the real library): a plain replacement so that the app runs without the Play services app. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
