/*
 * Passes GPS locations from the system LocationManager to the Google Maps layer. The map calls
 * activate with its listener, which registers this object for GPS updates, and each later location
 * goes straight to that listener. activate must come first, because onLocationChanged uses the
 * stored listener.
 */
package com.raltaro.dorado;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.LocationSource;

/**
 * The map's location source: once the map activates it, each location that Android's
 * LocationManager reports from GPS is handed on to the map.
 */
public class CurrentLocationProvider implements LocationSource, LocationListener {
	private LocationManager locationManager;
	private OnLocationChangedListener listener;

	public CurrentLocationProvider(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void activate(OnLocationChangedListener _listener) {
		listener = _listener;
		// Asks for GPS updates at most once a second with no minimum distance, delivered to
		// onLocationChanged below on this object.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// No filtering or copying happens here; every location the provider reports reaches the
		// map unchanged.
		listener.onLocationChanged(location);
	}

	// Abstract before API 30, so they must be here for the older devices the app runs on.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
