// Stand-in for Google Play services' marker: the options it was added with and its visibility.
package com.google.android.gms.maps.model;

public final class Marker {

	public final MarkerOptions options;
	private boolean visible;

	public Marker(MarkerOptions options) {
		this.options = options;
		this.visible = options.visible;
	}

	public String getSnippet() {
		return options.snippet;
	}

	/**
	 * Only records the flag; no marker is shown or hidden as in Play services.
	 */
	public void setVisible(boolean isVisible) {
		visible = isVisible;
	}

	public boolean isVisible() {
		return visible;
	}
}
