// Stand-in for Google Play services' marker image: the image file's path.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public final String path;

	BitmapDescriptor(String path) {
		this.path = path;
	}
}
