/*
 * A Google Maps overlay item that also keeps a TorrizaIcon, stored as given, even if it is null.
 */
package de.torriza.mtk;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class TorrizaOverlayItemGoogle extends OverlayItem {


	TorrizaIcon icon = null;

	public TorrizaOverlayItemGoogle(GeoPoint point, String title,
			String snippet, TorrizaIcon _icon) {
		super(point, title, snippet);
		
		this.icon = _icon;
	}
}
