// Stand-in for Google Play services' map fragment (a renderer, not served here): its view draws nothing
// and stands where the layout's <fragment> tag is; getMap() gives the GoogleMap stand-in that keeps
// what the app puts on it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/**
	 * Never null here; Play services gives null until the map view is ready.
	 */
	public final GoogleMap getMap() {
		return map;
	}
}
