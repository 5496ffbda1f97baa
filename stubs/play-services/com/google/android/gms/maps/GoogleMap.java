/* Stand-in for Google Play services (not the real library): a plain replacement so that the app runs without the Play services app. */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/** Holds the markers, map type and camera the app sets; it draws nothing. */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final Context m_context;
    private final ArrayList<Marker> m_markers = new ArrayList<Marker>();
    private int m_nNextMarker = 0;
    private int m_nMapType = MAP_TYPE_NORMAL;
    private boolean m_bMyLocation = false;
    private OnMarkerClickListener m_clickListener = null;
    private InfoWindowAdapter m_infoAdapter = null;
    private CameraPosition m_camera = new CameraPosition(null, 0);

    GoogleMap(Context context) {
        m_context = context;
    }

    public int getMapType() {
        return m_nMapType;
    }

    public void setMapType(int nType) {
        m_nMapType = nType;
    }

    public void setMyLocationEnabled(boolean bEnabled) {
        m_bMyLocation = bEnabled;
    }

    /** The newest last-known location of the GPS or network provider, once my-location is enabled. */
    public Location getMyLocation() {
        if (!m_bMyLocation)
            return null;
        LocationManager lm = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String cProvider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location loc = lm.getLastKnownLocation(cProvider);
            if (loc != null && (best == null || loc.getTime() > best.getTime()))
                best = loc;
        }
        return best;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        m_clickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        m_infoAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (m_nNextMarker++), options);
        m_markers.add(marker);
        return marker;
    }

    public void clear() {
        m_markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        m_camera = update.applyTo(m_camera);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int nDurationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            callback.onFinish();
    }

    /**
     * Plays a user's tap on the marker with this title: the click listener first and, when it
     * returns false, the info-window contents, as the real map does. Returns those contents, or
     * null when the listener took the tap, no contents were given or no marker has that title.
     */
    public View tapMarker(String cTitle) {
        for (Marker marker : m_markers) {
            if (cTitle.equals(marker.getTitle())) {
                if (m_clickListener != null && m_clickListener.onMarkerClick(marker))
                    return null;
                return m_infoAdapter == null ? null : m_infoAdapter.getInfoContents(marker);
            }
        }
        return null;
    }
}
