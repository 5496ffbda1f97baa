/* Stand-in for Google Play services (not the real library): a plain replacement so that the app runs without the Play services app. */
package com.google.android.gms.maps.model;

/** A marker icon: the drawable resource it was made from. */
public final class BitmapDescriptor {
    final int m_nResId;

    BitmapDescriptor(int nResId) {
        m_nResId = nResId;
    }
}
