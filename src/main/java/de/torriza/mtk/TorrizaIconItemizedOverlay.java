/*
 * Google Maps ItemizedOverlay backed by a list of TorrizaOverlayItemGoogle. addOverlay and
 * removeAllOverlays change the list and call populate, after which the base class reads the items
 * back through size() and createItem(). A tap on an item whose icon has no image name shows a
 * dialog with its title and snippet. Otherwise the tap opens TorrizaImageActivity with the image
 * path under storage/<currentRegionId>/ and the icon and region ids.
 */
package de.torriza.mtk;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.util.ArrayList;

public class TorrizaIconItemizedOverlay extends ItemizedOverlay {

	/**
	 * Index order here is the index that createItem and onTap receive.
	 */
	private ArrayList<TorrizaOverlayItemGoogle> mOverlays = new ArrayList<TorrizaOverlayItemGoogle>();
	ActivityOfflineMap mContext = null;
	TorrizaMainActivity mMainActivity = null;
	
	
	 /**
	  * Leaves mContext and mMainActivity null, while onTap uses both.
	  */
	 public TorrizaIconItemizedOverlay(Drawable defaultMarker) {
		  super(defaultMarker);

	 }

	 public TorrizaIconItemizedOverlay(Drawable defaultMarker, ActivityOfflineMap context, TorrizaMainActivity mainActivity) {
		  // boundCenterBottom anchors the marker's bottom centre on the item's point.
		  super(boundCenterBottom(defaultMarker));
		  mContext = context;
		  mMainActivity = mainActivity;

	 }
	 
	 @Override
	 protected OverlayItem createItem(int i) {
	    return mOverlays.get(i);
	 }

	 @Override
	  public int size() {
	    return mOverlays.size();
	  }

	 public void addOverlay(TorrizaOverlayItemGoogle overlay) {
	    mOverlays.add(overlay);
	    // Must follow each change to the list so the base class rebuilds its items from size() and
	    // createItem().
	    populate();
	 }
	 
	 public void removeAllOverlays() {
	    mOverlays.clear();
	    populate();
	 }

	 @Override
	 protected boolean onTap(int index) {
	  TorrizaOverlayItemGoogle item = mOverlays.get(index);

	  // An empty image name selects the dialog path; items with a null title get no dialog and
	  // fall through to return false.
	  if(item.icon.mImageFileName.equalsIgnoreCase("") == true) {
	  if(item.getTitle() != null) {
	  AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
	  dialog.setTitle(item.getTitle());
	  dialog.setMessage(item.getSnippet());
	  dialog.show();
	    return true;
	  }
	  } else {
		  Log.d("torriza", "Image file name: " + item.icon.mImageFileName);

		  Intent imageIntent = new Intent(mContext, TorrizaImageActivity.class);
		  // Full path: the external "storage" folder, then the current region id, then the icon's
		  // image file name.
		  imageIntent.putExtra("imageFileName", mContext.getExternalFilesDir("storage") + File.separator + mMainActivity.currentRegionId + File.separator + item.icon.mImageFileName);
		  imageIntent.putExtra("iconId", "" + item.icon.mId);
		  imageIntent.putExtra("regionId", "" + mMainActivity.currentRegionId);
		  mContext.startActivity(imageIntent);
	  }
	  // Returned after opening the image activity and for untitled items; only the dialog path
	  // reports the tap as handled.
	  return false;
	 }

}
