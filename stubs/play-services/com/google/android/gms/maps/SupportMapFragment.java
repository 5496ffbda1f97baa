/* Stand-in for Google Play services (not the real library): a plain replacement so that the app runs without the Play services app. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The map's fragment: its view is a plain empty area, its map draws nothing. */
public class SupportMapFragment extends Fragment {
    private GoogleMap m_map = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public GoogleMap getMap() {
        if (m_map == null)
            m_map = new GoogleMap(getActivity());
        return m_map;
    }
}
