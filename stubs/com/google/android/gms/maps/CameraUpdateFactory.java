// Stand-in for Google Play services' camera update factory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng);
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		// Drops zoom, tilt and bearing, unlike Play services.
		return new CameraUpdate(position.target);
	}
}
