/* Stand-in for Google Play services (not the real library): a plain replacement so that the app runs without the Play services app. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera move: a new target, a new zoom, or both. */
public final class CameraUpdate {
    private final LatLng m_target;
    private final Float m_zoom;

    CameraUpdate(LatLng target, Float zoom) {
        m_target = target;
        m_zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(m_target != null ? m_target : current.target,
                m_zoom != null ? m_zoom : current.zoom);
    }
}
