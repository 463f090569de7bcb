// Stand-in for the Google Maps add-on's (Maps API v1) itemized overlay, a renderer not served here:
// it draws nothing; populate() takes the items that the subclass creates.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> {

	protected final Drawable mDefaultMarker;
	protected final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	/**
	 * Nothing in this stub calls this, since no taps arrive; in the add-on a tap on an item calls
	 * it.
	 */
	protected boolean onTap(int index) {
		return false;
	}
}
