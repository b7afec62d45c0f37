/*
 * Stand-in for Google Maps' UiSettings: the blank stand-in map has no controls to show.
 */
package com.google.android.gms.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
