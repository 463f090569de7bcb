// Stand-in for the Google Maps add-on's (Maps API v1) location overlay: no device here, so it knows
// no location until one is given to it.
package com.google.android.maps;

public class MyLocationOverlay {

	protected GeoPoint mMyLocation;

	public GeoPoint getMyLocation() {
		return mMyLocation;
	}
}
