// Stand-in for Google Play services' marker options: keeps what the app sets.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	/**
	 * Settings are public fields here; the real class hides them behind getters.
	 */
	public LatLng position;
	public BitmapDescriptor icon;
	public float anchorU = 0.5f;
	public float anchorV = 1f;
	public boolean visible = true;
	public String snippet;

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor descriptor) {
		icon = descriptor;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions visible(boolean isVisible) {
		visible = isVisible;
		return this;
	}

	public MarkerOptions snippet(String text) {
		snippet = text;
		return this;
	}
}
