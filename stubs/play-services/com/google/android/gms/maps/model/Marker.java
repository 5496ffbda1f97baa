/* Stand-in for Google Play services (not the real library): a plain replacement so that the app runs without the Play services app. */
package com.google.android.gms.maps.model;

/** A marker held by the map, with the options it was added with. */
public final class Marker {
    private final String m_cId;
    private final MarkerOptions m_options;

    public Marker(String cId, MarkerOptions options) {
        m_cId = cId;
        m_options = options;
    }

    public String getId() {
        return m_cId;
    }

    public String getTitle() {
        return m_options.m_cTitle;
    }

    public String getSnippet() {
        return m_options.m_cSnippet;
    }
}
