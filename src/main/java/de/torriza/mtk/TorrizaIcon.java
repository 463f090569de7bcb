/*
 * Plain data holder for one map icon: its id, title, image names, type, osmdroid overlay item and
 * map marker.
 */
package de.torriza.mtk;

import com.google.android.gms.maps.model.Marker;

import org.osmdroid.views.overlay.OverlayItem;

public class TorrizaIcon {
	  int mId;
	  String mTitle;
	  String mFileNameImage;
		  
	  String mImageFileName;
	  String mIconType;
	  
	  OverlayItem mOverlayItem;
	  
	  Marker marker = null;
}
