/* Stand-in for Google Play services (not the real library): a plain replacement so that the app runs without the Play services app. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng m_position;
    String m_cTitle;
    String m_cSnippet;
    BitmapDescriptor m_icon;

    public MarkerOptions position(LatLng position) {
        m_position = position;
        return this;
    }

    public MarkerOptions title(String cTitle) {
        m_cTitle = cTitle;
        return this;
    }

    public MarkerOptions snippet(String cSnippet) {
        m_cSnippet = cSnippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        m_icon = icon;
        return this;
    }
}
