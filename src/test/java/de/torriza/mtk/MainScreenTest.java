/*
 * Checks how the main screen starts and reacts. It covers orientation handling, the first online
 * and local page URLs, the app-version check against appversions.properties on the content server,
 * version-number ordering, the back key, photos tagged with the last GPS fix, and the low-storage
 * alert. All tests but the portrait one start through startMain, so the base class's server and
 * storage figures are in place.
 */
package de.torriza.mtk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

	@Test
	public void portraitStartOnlyAsksForLandscape() {
		// In portrait the activity only requests landscape and returns before creating its web
		// view.
		RuntimeEnvironment.setQualifiers("port");
		TorrizaMainActivity activity = Robolectric.buildActivity(TorrizaMainActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertNull(activity.webView);
	}

	@Test
	public void landscapeStartLoadsOnlineIndexThenLocalIndex() throws Exception {
		startMain();
		assertNotNull(bridge);
		assertEquals(55, main.currentRegionId);
		assertTrue(new File(main.getCacheDir(), "InApp.jpg").length() > 0);
		// regionIds carries the URL-encoded list ["55"].
		assertTrue(lastUrl(main.webView).startsWith("https://www.content-host.example/gm/ui/html5_2/index.html?cid=95&regionid=55&regionIds=%5B%2255%22%5D&time=0"));

		write(new File(main.contentPath, "index.html"), "<html/>");
		bridge.loadLocalIndex();
		// The local index gets the same query as the online one.
		assertTrue(lastUrl(main.webView).startsWith("file://" + main.contentPath + "index.html?cid=95&regionid=55&"));
	}

	@Test
	public void newerAppVersionOffersTheStore() throws Exception {
		// 1.0.1 is newer than the installed version, which sameAppVersionShowsNothing shows to be
		// 1.0, so the store dialog appears.
		write(new File(serverFolder, "appversions.properties"), "de.torriza.valdorcia=1.0.1\n");
		startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App Update", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=de.torriza.valdorcia", shadowOf(main).getNextStartedActivity().getDataString());

		// With activity checking on, startActivity throws when no activity resolves the intent,
		// which drives the toast branch.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.showNewVersionAvailableAlert();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Der Play Store kann nicht geöffnet werden", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sameAppVersionShowsNothing() throws Exception {
		write(new File(serverFolder, "appversions.properties"), "de.torriza.valdorcia=1.0\n");
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void compareVersionNumbers() {
		AppVersionRequestThread t = new AppVersionRequestThread(null, "", "");
		// Parts compare as numbers, not text: 10 > 9 gives 1. A longer number with equal leading
		// parts is greater: 1.2 < 1.2.1 gives -1.
		assertEquals(1, t.compareVersionNumbers("1.10", "1.9"));
		assertEquals(-1, t.compareVersionNumbers("1.2", "1.2.1"));
		assertEquals(1, t.compareVersionNumbers("2.0.1", "2.0"));
		assertEquals(0, t.compareVersionNumbers("3.1", "3.1"));
	}

	@Test
	public void backKeyClosesTopViewInPage() throws Exception {
		startMain();
		// Back is consumed (true) and handed to the page instead of closing the activity.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:webApp.regionApp.closeTopView();", lastUrl(main.webView));
	}

	@Test
	public void photoIsSavedWithLastGpsFix() throws Exception {
		startMain();
		bridge.takePhoto();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Intent result = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		// The first photo arrives before any fix exists, so it gets 0,0 as coordinates.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, result);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.5);
		fix.setLongitude(11.25);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, result);

		// Records are separated by ",,". Each records a type and a photo path, with longitude
		// written before latitude (11.25 then 43.5).
		String[] lines = new String(Files.readAllBytes(new File(main.contentPath, "userpics.txt").toPath())).split(",,");
		assertTrue(lines[0].matches("0,16,foto\\.png,0,0," + main.contentPath + "userpic_\\d+\\.jpg"));
		assertTrue(lines[1].matches("0,16,foto\\.png,11\\.25,43\\.5," + main.contentPath + "userpic_\\d+\\.jpg"));
		File jpeg = new File(lines[1].substring(lines[1].lastIndexOf(',') + 1));
		// A JPEG file starts with the byte 0xFF.
		assertEquals((byte) 0xFF, Files.readAllBytes(jpeg.toPath())[0]);
	}

	@Test
	public void lowStorageAlertReloadsOnOk() throws Exception {
		startMain();
		// 10 available blocks of Robolectric's 4096-byte block size give 40,960 bytes, shown as 0
		// MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
		Files.write(new File(serverFolder, "big.bin").toPath(), new byte[1 << 20]);
		bridge.downloadFile(SERVER + "big.bin");
		join(DownloadThread.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Freier Speicher: 0 MB\nUnsere App benötigt 52 MB. Bitte stellen Sie ausreichend Speicherplatz zur Verfügung.",
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		// The download is refused before any file is written.
		assertFalse(new File(main.contentPath, "big.bin").exists());

		// Blanking the page first shows that OK really reloads the online index.
		main.webView.loadUrl("about:blank");
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(lastUrl(main.webView).startsWith("https://www.content-host.example/gm/ui/html5_2/index.html"));
	}
}
