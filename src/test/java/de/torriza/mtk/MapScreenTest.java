/*
 * Opens the map screen the way the main screen does and checks what it draws and how it reacts,
 * once online, through the GoogleMap stub whose recorded markers, polylines and camera target the
 * tests read, and once offline, through osmdroid. open() writes a route, an icons.csv and two user
 * photos into the region folder. It then has the main screen start the map and builds that
 * activity from the started intent. simulateFix feeds one GPS fix and runs what it posted.
 */
package de.torriza.mtk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import de.torriza.valdorcia.R;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MapScreenTest extends AppTestBase {

	/**
	 * KML colours are aabbggrr: ff0000ff is opaque red and ff00ff00 is opaque green. The first
	 * placemark has two points, the second one point, and each coordinate is written longitude
	 * first.
	 */
	static final String KML = "<kml>\n <Placemark>\n  <color>ff0000ff</color>\n  <coordinates>11.0,43.0,0 11.2,43.2,0 </coordinates>\n </Placemark>\n"
			+ " <Placemark>\n  <color>ff00ff00</color>\n  <coordinates>11.4,43.4,0 </coordinates>\n </Placemark>\n</kml>\n";

	ActivityController<ActivityOfflineMap> controller;

	ActivityOfflineMap open(boolean online) throws Exception {
		startMain();
		File route = write(new File(main.contentPath, "r1.kml"), KML);
		// Seven fields per icon: id, type, icon path, longitude, latitude, image, name. Only icon
		// 1 has an image.
		write(new File(main.contentPath, "icons.csv"), "1,bars," + main.contentPath + "bar.png,11.1,43.1,img1.jpg,Bar,"
				+ "2,bars," + main.contentPath + "bar.png,11.3,43.3,,Bar 2,3,huts," + main.contentPath + "hut.png,11.5,43.5,,Hut");
		// The second photo has type bars, so the bars button shows it along with the bar icons.
		write(new File(main.contentPath, "userpics.txt"), "0,16,foto.png,11.6,43.6," + main.contentPath + "userpic_1.jpg,,"
				+ "0,bars,foto.png,11.7,43.7," + main.contentPath + "userpic_2.jpg,,");
		main.openOfflineMapActivity(main.webView, online, "file://" + route.getPath());
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The map is built in portrait, whereas the main screen needed landscape.
		RuntimeEnvironment.setQualifiers("port");
		controller = Robolectric.buildActivity(ActivityOfflineMap.class, intent).setup();
		return controller.get();
	}

	void simulateFix(ActivityOfflineMap map) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.25);
		fix.setLongitude(11.5);
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	@Test
	public void onlineMapShowsRouteIconsAndOpensImageScreen() throws Exception {
		ActivityOfflineMap map = open(true);
		GoogleMap google = map.mapViewGoogle;
		// One polyline per placemark, the single-point one included.
		assertEquals(2, google.polylines.size());
		PolylineOptions first = google.polylines.get(0);
		assertEquals(Color.rgb(255, 0, 0), first.color);
		assertEquals(2, first.points.size());
		// The camera ends on the first placemark's last point, 11.2,43.2, with latitude and
		// longitude swapped into LatLng order.
		assertEquals(43.2, google.cameraTarget.latitude, 1e-5);
		assertEquals(11.2, google.cameraTarget.longitude, 1e-5);
		assertEquals("file://" + map.getExternalFilesDir("storage") + "/55/hpFullscreen.html", lastUrl(map.webView));

		LinearLayout buttons = (LinearLayout) map.findViewById(R.id.iconHorizontalLayout);
		assertEquals(3, buttons.getChildCount());
		// Three icons plus two photos, hidden until their type's button is pressed.
		assertEquals(5, google.markers.size());
		Marker bar = google.markers.get(0);
		assertFalse(bar.isVisible());
		buttons.getChildAt(0).performClick();
		assertTrue(bar.isVisible());
		assertTrue(google.markers.get(3).isVisible()); // the user photo of that type
		assertFalse(google.markers.get(2).isVisible());
		buttons.getChildAt(0).performClick();
		assertFalse(bar.isVisible());

		google.onMarkerClickListener.onMarkerClick(bar);
		Intent image = shadowOf(map).getNextStartedActivity();
		assertEquals(TorrizaImageActivity.class.getName(), image.getComponent().getClassName());
		// Ids and region reach the image screen as strings.
		assertEquals("1", image.getStringExtra("iconId"));
		assertEquals("img1.jpg", image.getStringExtra("imageFileName"));
		assertEquals("55", image.getStringExtra("regionId"));
	}

	@Test
	public void offlineMapDrawsRouteAndTogglesIcons() throws Exception {
		ActivityOfflineMap map = open(false);
		// Pages loaded from file: URLs may not read other origins.
		assertFalse(map.webView.getSettings().getAllowUniversalAccessFromFileURLs());
		simulateFix(map);
		map.webView.loadUrl("about:blank");
		// The location timer runs on real time on its own thread, so the test has to sleep rather
		// than idle the looper.
		Thread.sleep(3000);
		// the location timer hands its page and map calls to the UI thread
		assertEquals("about:blank", lastUrl(map.webView));
		idle();
		// The page gets longitude first, then latitude.
		assertEquals("javascript:if(currentViewRouteDetails){currentViewRouteDetails.setUserPosition(11.5,43.25);}", lastUrl(map.webView));

		// As online, one path per placemark.
		assertEquals(2, map.mapViewOsm.getOverlays().stream().filter(o -> o instanceof PathOverlay).count());
		map.iconHorizontalLayout.getChildAt(1).performClick();
		assertEquals(1, map.mIconOverlayOsm.size());
		map.iconHorizontalLayout.getChildAt(1).performClick();
		assertEquals(0, map.mIconOverlayOsm.size());

		// onSingleTapUpHelper is protected in osmdroid, so reflection is used to simulate a tap on
		// item 0 without touch events.
		Method tap = ItemizedIconOverlay.class.getDeclaredMethod("onSingleTapUpHelper", int.class, OverlayItem.class, MapView.class);
		tap.setAccessible(true);
		tap.invoke(map.mIconOverlayOsm, 0, map.mIcons.get(0).mOverlayItem, map.mapViewOsm);
		Intent image = shadowOf(map).getNextStartedActivity();
		assertEquals("1", image.getStringExtra("iconId"));
		assertEquals("img1.jpg", image.getStringExtra("imageFileName"));
		assertEquals("55", image.getStringExtra("regionId"));

		map.buttonLocationLock.performClick();
		assertTrue(map.mMyLocationOverlayOsm.isFollowLocationEnabled());
		map.buttonLocationLock.performClick();
		assertFalse(map.mMyLocationOverlayOsm.isFollowLocationEnabled());

		controller.pause().stop().destroy();
		assertFalse(map.mMyLocationOverlayOsm.isMyLocationEnabled());
		// Destroying the screen must leave no listener registered with the LocationManager.
		assertTrue(shadowOf(map.lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void locationReachesPageLockAndDirectionsThenBackCloses() throws Exception {
		ActivityOfflineMap map = open(true);
		simulateFix(map);
		assertEquals("javascript:if(currentViewRouteDetails){currentViewRouteDetails.setUserPosition(11.5,43.25);}", lastUrl(map.webView));

		map.buttonLocationLock.performClick();
		assertEquals(R.drawable.button_nav_on, shadowOf(map.buttonLocationLock.getBackground()).getCreatedFromResId());
		// Locking jumps the camera to the current fix.
		assertEquals(43.25, map.mapViewGoogle.cameraTarget.latitude, 1e-6);
		map.buttonLocationLock.performClick();
		assertEquals(R.drawable.button_nav_off, shadowOf(map.buttonLocationLock.getBackground()).getCreatedFromResId());

		map.buttonNavToStart.performClick();
		Intent directions = shadowOf(map).getNextStartedActivity();
		// Directions run from the fix to the route's first point, 11.0,43.0 in the KML, written
		// latitude first in the URL.
		assertEquals("http://maps.google.com/maps?saddr=43.25,11.5&daddr=43.0,11.0", directions.getDataString());
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());

		map.buttonBack.performClick();
		assertTrue(map.isFinishing());
		// Going back stops the location timer and drops it.
		assertNull(map.mLocationUpdateTimer);
	}
}
