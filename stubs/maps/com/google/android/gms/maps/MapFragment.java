/*
 * Stand-in for Google Maps' MapFragment, which needs Google Play services on the device. It shows
 * a blank view and gives the stand-in GoogleMap; only the members that Main calls are here.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /**
     * Never null here; the real getMap gives null until the fragment's view is ready.
     */
    public GoogleMap getMap() {
        return map;
    }
}
