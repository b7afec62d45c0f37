/*
 * Stand-in for Google Maps' GoogleMap: a blank map that draws nothing. With my-location on, it
 * activates the LocationSource it is given and hands each location to its
 * OnMyLocationChangeListener. Only the members that Main calls are here.
 */
package com.google.android.gms.maps;

import android.location.Location;

public class GoogleMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * No permission check happens here, unlike the real map, which throws SecurityException
     * without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        activateLocationSource();
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
        activateLocationSource();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /** A blank map has no traffic layer to show. */
    public void setTrafficEnabled(boolean enabled) {
    }

    /** A blank map has no indoor maps to show. */
    public void setIndoorEnabled(boolean enabled) {
    }

    private void activateLocationSource() {
        // With no source set, no locations ever arrive; the real map falls back to its own
        // location provider.
        if (!myLocationEnabled || locationSource == null) {
            return;
        }
        locationSource.activate(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (onMyLocationChangeListener != null) {
                    onMyLocationChangeListener.onMyLocationChange(location);
                }
            }
        });
    }
}
