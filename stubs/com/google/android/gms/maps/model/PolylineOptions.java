// Stand-in for Google Play services' polyline options: keeps the points and the colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	public final List<LatLng> points = new ArrayList<LatLng>();
	public int color = 0xff000000;

	public PolylineOptions color(int argb) {
		color = argb;
		return this;
	}

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}
}
