/*
 * Shows a route on one of two maps, an osmdroid map or a Google Maps fragment, picked by the
 * "online" intent extra, beside a local web page and a row of buttons that show or hide groups of
 * icons. onCreate sets up the views, the page and GPS updates, then calls loadRoute, which draws
 * the path segments, centres the map and calls loadIcons twice. The GPS listener, the timer
 * started in onResume and the lock button all write the shared mCurrentLocation and send it to the
 * page's JavaScript through setUserPosition. loadIcons needs isOnlineMap and the views set first,
 * and its first call must reset the icon lists before the second call appends to them.
 */
package de.torriza.mtk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.MyLocationOverlay;

import de.torriza.valdorcia.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 *         This class provides the map view which is displayed within an
 *         android activity. The implementation uses either the osmdroid library
 *         or google maps. The "online" intent extra indicates the use of one
 *         or the other version.
 */
public class ActivityOfflineMap extends Activity implements GoogleMap.OnMarkerClickListener {
	/**
	 * Region folder with a trailing separator, built in onCreate from the "regionId" extra; it
	 * stays empty until then.
	 */
	protected String mContentPath = "";
	WebView webView;
	Button buttonBack;
	Button buttonNavToStart;
	Button buttonLocationLock;
	MapView mapViewOsm;
	MapFragment mapFragment;
	GoogleMap mapViewGoogle;
	MyLocationOverlay mMyLocationOverlayGoogle;
	org.osmdroid.views.overlay.MyLocationOverlay mMyLocationOverlayOsm;
	LinearLayout verticalBaseLayout;
	HorizontalScrollView iconScrollView;
	LinearLayout iconHorizontalLayout;
	LocationManager lm;
	LocationListener ll;
	/**
	 * Last known user position in microdegrees, shared by the location listener, the timer task,
	 * the lock button and the navigate-to-start button; null until a fix arrives.
	 */
	GeoPoint mCurrentLocation;
	/**
	 * First coordinate of the first route parsed; loadRoute sets it only while it is null, so
	 * later routes never move it.
	 */
	GeoPoint mRouteStartLocation = null;
	/**
	 * Toggled by the lock button; when true, the listener and the timer also move the map to the
	 * user.
	 */
	Boolean locationLockEnabled = false;
	/**
	 * At most one timer exists; every lifecycle method cancels the old one before it drops or
	 * replaces it.
	 */
	Timer mLocationUpdateTimer = null;
	boolean isOnlineMap = false;
	private MapController mapControllerOsm;
	/**
	 * Every parsed icon across both icon files, in file order; icon ids are looked up here when an
	 * icon is tapped.
	 */
	List<TorrizaIcon> mIcons;
	/**
	 * One entry per distinct icon type, each backed by one toggle button.
	 */
	List<TorrizaIconType> mIconTypes;
	ItemizedIconOverlay<OverlayItem> mIconOverlayOsm;
	/**
	 * Item list backing mIconOverlayOsm; it is cleared together with the overlay when visibility
	 * changes.
	 */
	List<OverlayItem> mOverlayIconsOsm;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.offlinemap);
		Log.d("torriza", "Orientation: " + getResources().getConfiguration().orientation);
		// Setup runs only in portrait; in any other orientation the activity just asks for
		// portrait and builds none of the views below.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else {
			verticalBaseLayout = (LinearLayout) findViewById(R.id.LinearLayout1);

			// Button event to go back
			buttonBack = (Button) findViewById(R.id.button1);
			buttonBack.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Stop timer
					if (mLocationUpdateTimer != null) {
						// cancel stops later runs and purge drops the cancelled task from the
						// queue; the null lets onResume create a fresh timer.
						mLocationUpdateTimer.cancel();
						mLocationUpdateTimer.purge();
						mLocationUpdateTimer = null;
					}

					finish();
				}
			});

			// Button event to navigate to the route's start point
			buttonNavToStart = (Button) findViewById(R.id.button2);
			buttonNavToStart.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both points are needed; a press before the first fix or before any route
					// coordinate does nothing.
					if (mCurrentLocation != null
							&& mRouteStartLocation != null) {
						// Microdegree values become degrees by dividing by 1E6, so a latitude of
						// 43123456 is sent as 43.123456.
						Intent intent = new Intent(
								android.content.Intent.ACTION_VIEW,
								Uri.parse("http://maps.google.com/maps?saddr="
										+ mCurrentLocation.getLatitudeE6() / 1E6
										+ ","
										+ mCurrentLocation.getLongitudeE6() / 1E6
										+ "&daddr="
										+ mRouteStartLocation.getLatitudeE6()
										/ 1E6 + ","
										+ mRouteStartLocation.getLongitudeE6()
										/ 1E6));
						intent.setClassName("com.google.android.apps.maps",
								"com.google.android.maps.MapsActivity");
						startActivity(intent);
					}
				}
			});

			// Button event to lock user location in map
			buttonLocationLock = (Button) findViewById(R.id.button3);
			buttonLocationLock.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					locationLockEnabled = !locationLockEnabled;

					if (locationLockEnabled) {
						buttonLocationLock
						.setBackgroundResource(R.drawable.button_nav_on);
						if(isOnlineMap) {
							// Without a stored fix, the Google map's own position layer is used as
							// a fallback, so the first press can still centre the map.
							if (mCurrentLocation == null) {
								Location l = mapViewGoogle.getMyLocation();
								if (l != null) {
									mCurrentLocation = new GeoPoint(
											l.getLatitude(),
											l.getLongitude());
								}
							}

							if (mCurrentLocation != null) {
								CameraUpdate cameraUpdate = CameraUpdateFactory
										.newLatLng(new LatLng(mCurrentLocation.getLatitudeE6() * 0.000001,  mCurrentLocation.getLongitudeE6() * 0.000001));
								mapViewGoogle.animateCamera(cameraUpdate);
							}
						}
						else { 
							// In osmdroid mode the location overlay follows the user itself; this
							// overlay is created in loadRoute, which onCreate has already run.
							mMyLocationOverlayOsm.enableFollowLocation();
						}

						if(mCurrentLocation != null){
							// The page gets longitude first, then latitude, and the call runs only
							// when the page has defined currentViewRouteDetails.
							webView.loadUrl("javascript:if(currentViewRouteDetails){currentViewRouteDetails.setUserPosition("
		                            + mCurrentLocation.getLongitudeE6() / 1E6 + ","
		                            + mCurrentLocation.getLatitudeE6() / 1E6
		                            + ");}");
						}
					} else {
						buttonLocationLock
						.setBackgroundResource(R.drawable.button_nav_off);
						if(!isOnlineMap) {
							// Only osmdroid mode needs explicit unlocking; the Google map's
							// panning is gated by locationLockEnabled in the listener and the
							// timer.
							mMyLocationOverlayOsm.disableFollowLocation();
						}
					}
				}
			});

			mapViewOsm = (MapView) findViewById(R.id.mapview);

			// Both maps come from the layout and both are looked up, but the one not in use is
			// removed from the base layout below.
			mapFragment = (MapFragment) getFragmentManager()
					.findFragmentById(R.id.mapviewGoogle);
			mapViewGoogle = mapFragment.getMap();
			mapViewGoogle.setOnMarkerClickListener(this);

			mapControllerOsm = mapViewOsm.getController();

			// Only the exact string "true" selects the Google map; any other value selects
			// osmdroid.
			isOnlineMap = getIntent().getStringExtra("online").equals("true");
			if(isOnlineMap)
				verticalBaseLayout.removeView(mapViewOsm);
			else
				verticalBaseLayout.removeView(mapFragment.getView());

			// Find layout for icons
			iconScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView1);
			iconHorizontalLayout = (LinearLayout) findViewById(R.id.iconHorizontalLayout);

			if(isOnlineMap){
				mapViewGoogle.setMyLocationEnabled(true);
				// The built-in my-location button is hidden because centring is done by the lock
				// button instead.
				mapViewGoogle.getUiSettings().setMyLocationButtonEnabled(false);
				mapViewGoogle.getUiSettings().setZoomControlsEnabled(true);
			} else {
				// Configure map
				mapViewOsm.setBuiltInZoomControls(true);
				mapViewOsm.setMultiTouchControls(true);
			}

			// always request location updates
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			ll = new MyLocationListener();
			// A minimum time of 0 ms and distance of 0 m ask for every GPS fix; the updates run in
			// both map modes and are removed only in onDestroy.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ll);

			if(!isOnlineMap){
				mapViewOsm.setTileSource(TileSourceFactory.CYCLEMAP);
			}

			webView = (WebView) findViewById(R.id.webView1);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

			webView.getSettings().setJavaScriptEnabled(true);

			// DOM storage in the webView is required
			webView.getSettings().setDomStorageEnabled(true);

			// allow app-stored html content to read local video files
			try {
				// On platform versions without these setters the call throws NoSuchMethodError,
				// which is caught so the page still loads with default file access.
				webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				webView.getSettings().setAllowFileAccessFromFileURLs(true);
			}
			catch(NoSuchMethodError e)
			{
			}

			TorrizaJavaScriptInterface torrizaJSInterface = new TorrizaJavaScriptInterface(
					this);
			torrizaJSInterface.setWebView(webView);

			// The page reaches torrizaJSInterface as the JavaScript object named Android.
			webView.addJavascriptInterface(torrizaJSInterface, "Android");

			webView.setWebChromeClient(new TorrizaWebChromeClient(webView));

			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			Log.d("torriza", "hp url: file://" + getExternalFilesDir("storage")
					+ File.separator + getIntent().getStringExtra("regionId")
					+ File.separator + "hpFullscreen.html");
			webView.loadUrl("file://" + getExternalFilesDir("storage")
					+ File.separator + getIntent().getStringExtra("regionId")
					+ File.separator + "hpFullscreen.html");

			mContentPath = getExternalFilesDir("storage") + File.separator
					+ getIntent().getStringExtra("regionId") + File.separator;

			// loadRoute needs mContentPath and the map mode set above, and it also loads the icon
			// files from the same region folder.
			loadRoute(getIntent().getStringExtra("routeFileName"),
					getIntent().getStringExtra("regionId"));

			// set correct height of map view
			ViewGroup.LayoutParams params;
			if (isOnlineMap)
				params = mapFragment.getView().getLayoutParams();
			else
				params = mapViewOsm.getLayoutParams();

			final Display display = getWindowManager().getDefaultDisplay();
			// The map height depends only on the display height: for a display 800 pixels high it
			// is 800 - 125 - 30 - (800 - 360) * 0.3 = 513.
			params.height = (int) (display.getHeight() - 125 - 30 - (display
					.getHeight() - 360) * 0.3);
			if (isOnlineMap)
				mapFragment.getView().setLayoutParams(params);
			else
				mapViewOsm.setLayoutParams(params);
		}
	}

	public void onDestroy() {
		Log.d("torriza", "activity destroyed");

		// Cancels any timer still running before the location updates and the osmdroid location
		// overlay are stopped.
		if (mLocationUpdateTimer != null) {
			mLocationUpdateTimer.cancel();
			mLocationUpdateTimer.purge();
			mLocationUpdateTimer = null;
		}

		// stop the location updates requested in onCreate
		if (lm != null)
			lm.removeUpdates(ll);
		// The overlay exists only in osmdroid mode and only after loadRoute has run.
		if (mMyLocationOverlayOsm != null)
			mMyLocationOverlayOsm.disableMyLocation();

		super.onDestroy();
	}

	protected void onPause() {
		Log.d("torriza", "activity paused");

		// Stops the periodic position updates while the activity is not in the foreground;
		// onResume starts them again.
		if (mLocationUpdateTimer != null) {
			mLocationUpdateTimer.cancel();
			mLocationUpdateTimer.purge();
			mLocationUpdateTimer = null;
		}

		super.onPause();
	}

	protected void onResume() {
		Log.d("torriza", "activity resumed");

		// Clears any leftover timer so only one periodic task ever runs.
		if (mLocationUpdateTimer != null) {
			mLocationUpdateTimer.cancel();
			mLocationUpdateTimer.purge();
			mLocationUpdateTimer = null;
		}

		mLocationUpdateTimer = new Timer();
		mLocationUpdateTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// Timer tasks run on a background thread, so map and WebView calls are posted to
				// the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The tick does nothing until the location overlay for the current map
						// mode exists.
						if ((isOnlineMap && mMyLocationOverlayGoogle != null) || (!isOnlineMap && mMyLocationOverlayOsm != null)) {
							if (isOnlineMap) {
								// A placeholder point is created so the setters below have an
								// object to write into.
								if (mCurrentLocation == null)
									mCurrentLocation = new GeoPoint(0, 0);
								if (mMyLocationOverlayGoogle.getMyLocation() != null)
		                        {
		                            mCurrentLocation.setLongitudeE6(mMyLocationOverlayGoogle
		                                .getMyLocation().getLongitudeE6());
		                            mCurrentLocation.setLatitudeE6(mMyLocationOverlayGoogle
		                                    .getMyLocation().getLatitudeE6());
		                        }
							} else {
								// In osmdroid mode the current location is replaced by the
								// overlay's latest fix, which can be null before the first fix.
								mCurrentLocation = mMyLocationOverlayOsm.getMyLocation();
							}

							if (mCurrentLocation != null) {
								// update position of video player
								webView.loadUrl("javascript:if(currentViewRouteDetails){currentViewRouteDetails.setUserPosition("
										+ mCurrentLocation.getLongitudeE6() / 1E6
										+ ","
										+ mCurrentLocation.getLatitudeE6() / 1E6
										+ ");}");

								// With the lock on, the Google map is centred at zoom 14 with no
								// tilt or bearing, and the osmdroid map pans to the overlay's fix.
								if (locationLockEnabled) {
									if(isOnlineMap) {
										// move map to user's location
										mapViewGoogle
										.animateCamera(CameraUpdateFactory.newCameraPosition(
												new CameraPosition(new LatLng(mMyLocationOverlayGoogle
														.getMyLocation().getLatitudeE6()/1E6, mMyLocationOverlayGoogle
														.getMyLocation().getLongitudeE6()/1E6),14f,0f,0f)));
									} else {
										// move map to user's location
										mapViewOsm.getController().animateTo(
												mMyLocationOverlayOsm.getMyLocation());
									}
								}
							}
						}
					}
				});
			}
		}, 2000, 5000);
		// The first tick comes 2000 ms after resuming and later ticks come every 5000 ms.
		super.onResume();
	}

	/**
	 * Returns the whole file with a newline after each line, including the last; an empty file
	 * gives "" and a missing file throws.
	 */
	String readFile(String fileName) throws java.io.IOException {
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		try {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();

			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = br.readLine();
			}
			return sb.toString();
		} finally {
			br.close();
		}
	}

	public void loadRoute(String routeFileName, String regionId) {
		String s = routeFileName.replace("file:///", "/");
		String txt = "";
		try {
			Log.d("torriza", "loading route from: " + s);
			// On any read error txt stays empty, so no segments are drawn and the bounding box
			// stays at 0, which centres the map on (0, 0).
			txt = readFile(s);
		} catch (Exception e) {
			Log.d("torriza", "LoadRoute Error: " + e);
		}

		// Earlier polylines, markers and overlays are cleared before the new route is drawn.
		if (isOnlineMap)
			mapViewGoogle.clear();
		else
			mapViewOsm.getOverlays().clear();

		List<ArrayList<GeoPoint>> paths = new ArrayList<ArrayList<GeoPoint>>();

		List<PolylineOptions> polyLines = new ArrayList<PolylineOptions>();

		// view bounding box
		Float minLon = 0.0f, minLat = 0.0f, maxLon = 0.0f, maxLat = 0.0f;

		// parse file and build paths
		String txtParse = txt;
		// Each "<coordinates>" block becomes one segment with its own colour, taken from the first
		// <color> element that still follows in the unparsed text.
		while (txtParse.indexOf("<coordinates>") != -1) {
			paths.add(new ArrayList<GeoPoint>());

			PolylineOptions polyLine = new PolylineOptions();

			polyLines.add(polyLine);

			List<GeoPoint> path = paths.get(paths.size() - 1);

			// get color from xml
			String segmentColor = txtParse.substring(
					txtParse.indexOf("<color>") + 9,
					txtParse.indexOf("</color>")); // this is BGR

			// extract rgb values from segmentColor
			int pathColor = Color.rgb(Integer.parseInt(
					segmentColor.substring(4, 6), 16), Integer.parseInt(
							segmentColor.substring(2, 4), 16), Integer.parseInt(
									segmentColor.substring(0, 2), 16));
			Log.d("torriza", "segment color: " + segmentColor);

			// skip start tag and build nodes
			txtParse = txtParse.substring(txtParse.indexOf("<coordinates>") + 13);
			polyLine.color(pathColor);
			// Tuples are read as "lon,lat,..." separated by spaces; the loop runs while the next
			// space comes before the closing tag.
			while (txtParse.indexOf("</coordinates>") > txtParse.indexOf(" ")) {
				String lon = txtParse.substring(0, txtParse.indexOf(","));
				txtParse = txtParse.substring(txtParse.indexOf(",") + 1);
				String lat = txtParse.substring(0, txtParse.indexOf(","));
				// Only the first two comma fields of a tuple are used; everything up to the next
				// space, such as an altitude, is skipped.
				txtParse = txtParse.substring(txtParse.indexOf(" ") + 1);

				// set first coordinates as starting position of route
				if (mRouteStartLocation == null) {
					// Degrees become microdegrees, so 43.5 becomes 43500000.
					mRouteStartLocation = new GeoPoint(
							(int) (Float.parseFloat(lat) * 1E6),
							(int) (Float.parseFloat(lon) * 1E6));
				}

				// create a path
				path.add(new GeoPoint((int) (Float.parseFloat(lat) * 1E6),
						(int) (Float.parseFloat(lon) * 1E6)));

				// The same point is kept twice: in microdegrees for osmdroid and as a LatLng
				// polyline vertex for the Google map.
				polyLine.add(new LatLng(Float.parseFloat(lat), Float
						.parseFloat(lon)));

				// update min/max lat/long
				if (minLon == 0 || minLon > Float.parseFloat(lon))
					minLon = Float.parseFloat(lon);
				if (minLat == 0 || minLat > Float.parseFloat(lat))
					minLat = Float.parseFloat(lat);
				if (maxLon == 0 || maxLon < Float.parseFloat(lon))
					maxLon = Float.parseFloat(lon);
				if (maxLat == 0 || maxLat < Float.parseFloat(lat))
					maxLat = Float.parseFloat(lat);
			}

			Log.d("torriza",
					"segment color (rgb): "
							+ Integer.parseInt(segmentColor.substring(4, 6), 16)
							+ ", "
							+ Integer.parseInt(segmentColor.substring(2, 4), 16)
							+ ", "
							+ Integer.parseInt(segmentColor.substring(0, 2), 16));

			// Each segment is drawn as soon as it is parsed, in the map type chosen in onCreate.
			if (isOnlineMap) {
				mapViewGoogle.addPolyline(polyLine);
			} else {
				PathOverlay pathOverlay = new PathOverlay(pathColor, this);
				for (int i = 0; i < path.size(); i++) {
					pathOverlay.addPoint(path.get(i));
				}

				// Black segments are drawn 6 pixels wide and all others 4.
				if (pathColor == Color.BLACK)
					pathOverlay.getPaint().setStrokeWidth(6);
				else
					pathOverlay.getPaint().setStrokeWidth(4);

				mapViewOsm.getOverlays().add(pathOverlay);
			}
		}

		// set map view
		if (isOnlineMap) {
			// Both maps are centred on the bounding box midpoint: the Google map at zoom 12 with
			// no tilt or bearing, osmdroid at zoom 11.
			mapViewGoogle
			.animateCamera(CameraUpdateFactory.newCameraPosition(
					new CameraPosition(new LatLng((minLat + maxLat) * 0.5, (minLon + maxLon) * 0.5),12f,0f,0f)));
		} else {
			mapControllerOsm.setZoom(11);
			// The midpoint is scaled to microdegrees: a box from 43.0 to 43.2 gives a latitude of
			// 43100000.
			mapControllerOsm
			.setCenter(new GeoPoint(
					(int) (1000000 * ((minLat + maxLat) / 2.0)),
					(int) (1000000 * ((minLon + maxLon) / 2.0))));
		}

		try {
			// icons.csv resets the icon lists and userpics.txt appends to them; an IOException
			// from the first file also skips the second.
			loadIcons(getExternalFilesDir("storage") + File.separator
					+ regionId + File.separator + "icons.csv", true, regionId);
			loadIcons(getExternalFilesDir("storage") + File.separator
					+ regionId + File.separator + "userpics.txt", false, regionId);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The osmdroid location overlay is created here, not in onCreate, and is added after the
		// path and icon overlays in the overlay list.
		if (!isOnlineMap) {
			// build my location overlay
			mMyLocationOverlayOsm = new org.osmdroid.views.overlay.MyLocationOverlay(
					this, mapViewOsm);

			// add my location overlay
			mMyLocationOverlayOsm.enableMyLocation();
			mMyLocationOverlayOsm.disableCompass();
			mMyLocationOverlayOsm.disableFollowLocation();
			mMyLocationOverlayOsm.setDrawAccuracyEnabled(true);
			mMyLocationOverlayOsm.runOnFirstFix(new Runnable() {
				@Override
				public void run() {
					// Stores the first fix so the buttons and the timer can use it before the next
					// GPS update arrives.
					mCurrentLocation = mMyLocationOverlayOsm.getMyLocation();
				}
			});

			mapViewOsm.getOverlays().add(mMyLocationOverlayOsm);
		}
	}

	/**
	 * Reads a comma-separated file of 7-field icon records, adds them to mIcons, creates a toggle
	 * button for each new icon type, then adds markers or the tap overlay for the current map
	 * mode.
	 */
	public void loadIcons(String iconsFileName, boolean removeOverlays,
			String regionId) throws IOException {
		StringBuffer storedString = new StringBuffer();
		File file = new File(iconsFileName);
		char[] chr = new char[4096];
		FileReader reader = new FileReader(file);
		try {
			int len;
			// Reads in 4096-character chunks until read reports no more characters, so the whole
			// file ends up in memory.
			while ((len = reader.read(chr)) > 0) {
				storedString.append(chr, 0, len);
			}
		} finally {
			reader.close();
		}

		String csvTxt = storedString.toString();
		// Records are split only on commas, so line breaks never separate records and every field
		// falls at a fixed offset within a 7-token record.
		String[] iconTokens = csvTxt.split(",");
		// true clears both lists first; false keeps them so the second file's icons join those
		// already loaded.
		if (removeOverlays) {
			mIconTypes = new ArrayList<TorrizaIconType>();
			mIcons = new ArrayList<TorrizaIcon>();
		}

		// Each record is id, type, icon image, lon, lat, image URI and an optional title. With 13
		// tokens the loop runs for i = 0 and i = 7, and the second record has no title.
		for (int i = 0; i < iconTokens.length - 5; i += 7) {
			String id = iconTokens[i + 0];
			String iconType = iconTokens[i + 1];
			String fileNameImage = iconTokens[i + 2].replace("file:///", "/");
			// A bare file name is looked up in TorrizaMainActivity's content path.
			if (!fileNameImage.contains("/"))
				fileNameImage = TorrizaMainActivity.getInstance().contentPath
				+ fileNameImage;

			String lon = iconTokens[i + 3];
			String lat = iconTokens[i + 4];
			String imageFileName = iconTokens[i + 5]; // this is an image uri
			String iconTitle = "";
			if (i + 6 < iconTokens.length)
				iconTitle = iconTokens[i + 6];

			TorrizaIcon newIcon = new TorrizaIcon();
			newIcon.mId = Integer.parseInt(id);
			newIcon.mIconType = iconType;
			File imageFile = new File(imageFileName);
			newIcon.mImageFileName = imageFile.getName();
			newIcon.mTitle = iconTitle;
			// The icon id is stored as the item's description; the tap handler reads it back with
			// Integer.parseInt.
			newIcon.mOverlayItem = new OverlayItem("Here", id, new GeoPoint(
					Float.parseFloat(lat), Float.parseFloat(lon)));
			Drawable newMarker = Drawable.createFromPath(fileNameImage);
			newIcon.mOverlayItem.setMarker(newMarker);
			mIcons.add(newIcon);

			// is there an icon type for the new icon?
			boolean found = false;
			// Icon types are matched ignoring case, so "Church" and "church" share one button.
			for (int j = 0; j < mIconTypes.size(); j++) {
				if (iconType.equalsIgnoreCase(mIconTypes.get(j).id)) {
					// the icon type does exist
					found = true;
				}
			}

			// A type is added only if its first icon has an image path; later icons of that type
			// get no extra button.
			if (!found && !fileNameImage.equalsIgnoreCase("")) {
				// create button for new icon type
				Button iconButton = new Button(this);
				Log.d("torriza", "icon file name: " + fileNameImage);
				Drawable iconDrawable = Drawable.createFromPath(fileNameImage);
				iconButton.setBackgroundDrawable(iconDrawable);
				iconButton.setHeight(55);
				iconButton.setWidth(50);
				// The tag carries the type id, so one listener serves every button.
				iconButton.setTag(iconType);
				iconButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// toggle visibility of icon group
						for (int i = 0; i < mIconTypes.size(); i++) {
							// The type whose id equals the button's tag has its visibility
							// flipped; this comparison is case-sensitive.
							if (mIconTypes.get(i).id.equals(v.getTag()))
								mIconTypes.get(i).isVisible = !mIconTypes
								.get(i).isVisible;
						}

						// update visible/invisible icons
						if(isOnlineMap) {
							// Google mode never rebuilds markers; it only changes their
							// visibility, using each type's own icon list.
							for (int i = 0; i < mIconTypes.size(); i++) {
								if (mIconTypes.get(i).isVisible) {
									// redraw icons
									for (int j = 0; j < mIconTypes.get(i).icons
											.size(); j++) {
										if (mIconTypes
												.get(i).icons
												.get(j).mIconType
												.equals(mIconTypes
														.get(i).id))
											mIconTypes
											.get(i).icons
											.get(j).marker
											.setVisible(true);
									}
								} else {
									mIconTypes.get(i).iconOverlayGoogle
									.removeAllOverlays();

									// hide the markers of this group
									for (int j = 0; j < mIconTypes.get(i).icons
											.size(); j++) {
										mIconTypes.get(i).icons.get(j).marker
										.setVisible(false);
									}
								}
							}
						} else {
							// remove all items from the icon overlay
							mIconOverlayOsm.removeAllItems();
							mOverlayIconsOsm.clear(); // also clear reference list

							for (int i = 0; i < mIconTypes.size(); i++) {
								if (mIconTypes.get(i).isVisible) {
									// redraw icons
									for (int j = 0; j < mIcons.size(); j++) {
										if (mIcons.get(j).mIconType.equals(mIconTypes.get(i).id)){
											mIconOverlayOsm.addItem(mIcons.get(j).mOverlayItem);
										}
									}
								}
							}

							mapViewOsm.invalidate();
						}
					}
				});
				iconHorizontalLayout.addView(iconButton);

				// add new icon type to list
				TorrizaIconType newIconType = new TorrizaIconType();
				newIconType.id = iconType;
				// New types start hidden, so an icon appears only after its type button is
				// pressed.
				newIconType.isVisible = false;
				newIconType.iconFileName = fileNameImage;
				mIconTypes.add(newIconType);
			}

		}

		if(isOnlineMap) {
			// add icon overlays to the google map
			for (int i = 0; i < mIconTypes.size(); i++) {
				// Each type's itemized overlay is created once, from its icon image in the region
				// folder.
				if (mIconTypes.get(i).iconOverlayGoogle == null) {
					Drawable drawable = new BitmapDrawable(
							getExternalFilesDir("storage") + File.separator
							+ regionId + File.separator
							+ mIconTypes.get(i).iconFileName);
					mIconTypes.get(i).iconOverlayGoogle = new TorrizaIconItemizedOverlay(
							drawable, this, TorrizaMainActivity.getInstance());
				}
				// markers for the icons of this type that have none yet
				for (int j = 0; j < mIcons.size(); j++) {
					// Only icons that have no marker yet get one, so the second loadIcons call
					// adds no duplicates for the first file's icons.
					if (mIcons.get(j).marker == null && mIcons.get(j).mIconType
							.equals(mIconTypes.get(i).id)) {

						// marker for google map
						MarkerOptions marker = new MarkerOptions();
						// Microdegrees are turned back into degrees for the Google map.
						marker.position(new LatLng(mIcons.get(j).mOverlayItem.getPoint().getLatitudeE6()*1E-6, mIcons.get(j).mOverlayItem.getPoint().getLongitudeE6()*1E-6));
						Log.d("torriza", "icon: " + mIconTypes.get(i).iconFileName);

						marker.icon(BitmapDescriptorFactory
								.fromPath(mIconTypes.get(i).iconFileName));
						// Anchoring at 0.5, 0.5 centres the image on the point instead of standing
						// it on the point.
						marker.anchor(0.5f, 0.5f);
						marker.visible(false);
						// The snippet carries the icon id, which onMarkerClick reads back.
						marker.snippet(new Integer(mIcons.get(j).mId)
						.toString());
						try {
							mIcons.get(j).marker = mapViewGoogle
									.addMarker(marker);
							// An icon joins its type's list only if its marker was added, so the
							// visibility toggles touch only real markers.
							mIconTypes.get(i).icons.add(mIcons.get(j));
						} catch (Exception e) {
							Log.d("torriza", "Error: " + e);
						}
					}
				}
			}
		} else {
			// The single osmdroid icon overlay is created on the first call only; it starts empty
			// and gets filled by the type buttons.
			if (mIconOverlayOsm == null) {
				// add icon overlays to the osm map

				DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(
						getApplicationContext());
				mOverlayIconsOsm = new ArrayList<OverlayItem>();

				mIconOverlayOsm = new ItemizedIconOverlay<OverlayItem>(mOverlayIconsOsm,
						new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						Intent imageIntent = new Intent(
								isOnlineMap ? mapFragment
										.getView().getContext()
										: mapViewOsm.getContext(),
										TorrizaImageActivity.class);

						// Finds the icon whose id matches the tapped item's description to pass on
						// its image file name.
						for (int i = 0; i < mIcons.size(); i++) {
							if (mIcons.get(i).mId == Integer
									.parseInt(item.mDescription)) {
								imageIntent
								.putExtra(
										"imageFileName",
										mIcons.get(i).mImageFileName);
							}
						}

						imageIntent.putExtra("iconId", item.mDescription);
						imageIntent.putExtra("regionId", getIntent().getStringExtra("regionId"));
						if (isOnlineMap) {
							mapFragment
							.getView().getContext()
							.startActivity(imageIntent);
						} else {
							mapViewOsm.getContext().startActivity(
									imageIntent);
						}
						// Returning true consumes the tap; long presses return false and are
						// passed on.
						return true; // We 'handled' this event.
					}

					@Override
					public boolean onItemLongPress(final int index,
							final OverlayItem item) {
						return false;
					}
				}, resourceProxy);
				mapViewOsm.getOverlays().add(mIconOverlayOsm);
			}
		}
	}

	/**
	 * Receives the GPS updates requested in onCreate and passes each new position to the map and
	 * the web page.
	 */
	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if(isOnlineMap) {
				Log.d("torriza", "New location: " + location.getLongitude() + " / "
						+ location.getLatitude());
				// In Google mode the fix itself becomes the current location, and the camera
				// follows only while the lock is on.
				mCurrentLocation = new GeoPoint(location.getLatitude(),
						location.getLongitude());

				if (locationLockEnabled) {
					CameraUpdate cameraUpdate = CameraUpdateFactory
							.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
					mapViewGoogle.animateCamera(cameraUpdate);
				}
			} else {
				// obtain user location for osm map mode
				mCurrentLocation = mMyLocationOverlayOsm.getMyLocation();
			}

			if(mCurrentLocation != null){
				webView.loadUrl("javascript:if(currentViewRouteDetails){currentViewRouteDetails.setUserPosition("
						+ mCurrentLocation.getLongitudeE6() / 1E6 + ","
						+ mCurrentLocation.getLatitudeE6() / 1E6
						+ ");}");
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * Like the inner listener, but in Google mode it pans the camera on every fix, whatever the
	 * lock state.
	 */
	public void onLocationChanged(Location location) {
		if(isOnlineMap) {
			Log.d("torriza", "New location: " + location.getLongitude() + " / "
					+ location.getLatitude());
			mCurrentLocation = new GeoPoint(location.getLatitude(),
					location.getLongitude());

			CameraUpdate cameraUpdate = CameraUpdateFactory
					.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
			mapViewGoogle.animateCamera(cameraUpdate);
		} else {
			mCurrentLocation = mMyLocationOverlayOsm.getMyLocation();
		}

		if(mCurrentLocation != null){
			webView.loadUrl("javascript:if(currentViewRouteDetails){currentViewRouteDetails.setUserPosition("
					+ mCurrentLocation.getLongitudeE6() / 1E6 + ","
					+ mCurrentLocation.getLatitudeE6() / 1E6
					+ ");}");
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		Log.d("torriza", "Marker clicked: " + marker.getSnippet());

		// Starts the image screen for the icon whose id is in the marker's snippet, passing the
		// same extras as the osmdroid tap handler.
		Intent imageIntent = new Intent(isOnlineMap ? mapFragment.getView()
				.getContext() : mapViewOsm.getContext(),
				TorrizaImageActivity.class);

		for (int i = 0; i < mIcons.size(); i++) {
			if (mIcons.get(i).mId == Integer.parseInt(marker.getSnippet())) {
				imageIntent.putExtra("imageFileName",
						mIcons.get(i).mImageFileName);
			}
		}

		imageIntent.putExtra("iconId", marker.getSnippet());
		imageIntent.putExtra("regionId", getIntent().getStringExtra("regionId"));
		if (isOnlineMap) {
			mapFragment
					.getView().getContext()
					.startActivity(imageIntent);
		} else {
			mapViewOsm.getContext().startActivity(
					imageIntent);
		}

		// Returning false also lets the map run its default marker handling.
		return false; // don't consume event
	}
}
