// Stand-in for Google Play services' marker image factory.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromPath(String absolutePath) {
		return new BitmapDescriptor(absolutePath);
	}
}
