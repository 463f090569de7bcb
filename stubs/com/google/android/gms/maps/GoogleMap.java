// Stand-in for Google Play services' GoogleMap (a renderer, not served here): it draws nothing and
// keeps what the app hands it: the markers, the polylines and the camera's last target.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	public LatLng cameraTarget;
	public OnMarkerClickListener onMarkerClickListener;
	public Location myLocation;
	public boolean myLocationEnabled;
	private final UiSettings uiSettings = new UiSettings();

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Returns nothing, unlike Play services, which returns the drawn Polyline.
	 */
	public final void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public final void clear() {
		markers.clear();
		polylines.clear();
	}

	/**
	 * Jumps to the target at once, unlike Play services, which animates the move.
	 */
	public final void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public final Location getMyLocation() {
		return myLocationEnabled ? myLocation : null;
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}
}
