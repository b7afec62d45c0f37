/*
 * Stand-in for Google Maps' LocationSource: what feeds the stand-in GoogleMap its locations.
 */
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Has no deactivate(), which the real interface declares.
 */
public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);
}
