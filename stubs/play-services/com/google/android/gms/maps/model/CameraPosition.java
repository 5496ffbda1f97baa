/* Stand-in for Google Play services (not the real library): a plain replacement so that the app runs without the Play services app. */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng m_target;
        private float m_zoom;

        public Builder target(LatLng target) {
            m_target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            m_zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(m_target, m_zoom);
        }
    }
}
