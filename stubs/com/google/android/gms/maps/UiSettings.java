// Stand-in for Google Play services' map UI settings: keeps the two switches the app sets.
package com.google.android.gms.maps;

public final class UiSettings {

	public boolean myLocationButtonEnabled = true;
	public boolean zoomControlsEnabled = true;

	/**
	 * Only records the flag; unlike Play services, no button is shown or hidden.
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
