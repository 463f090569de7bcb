/*
 * Calls the JavaScript bridge of the running main screen directly and checks the effects: the
 * files written, the web view's last loaded URL and the screens started. Each download test first
 * places its file in the content server's folder. Work done on a download thread is awaited with
 * waitFor or join, and idle then runs what that thread posted to the UI thread, which is when the
 * page is told. Region 55 is the region the main screen starts in.
 */
package de.torriza.mtk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class BridgeTest extends AppTestBase {

	/**
	 * The osmdroid tile cache on external storage, where map archives are unpacked.
	 */
	File tiles() {
		return new File(Environment.getExternalStorageDirectory(), "osmdroid/tiles");
	}

	String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void downloadFileExtractsUpdateArchiveIntoRegionFolder() throws Exception {
		startMain();
		// The archive name carries 55, the current region, so it is the one the download treats as
		// this region's update.
		zip(new File(serverFolder, "updatearchive_55.zip"), "index.html", "<html/>", "img/a.png", "png");
		String page = lastUrl(main.webView);
		bridge.downloadFile(SERVER + "updatearchive_55.zip");
		waitFor(DownloadThread.class);
		// downloaded and extracted on the download thread; the page hears of it on the UI thread
		assertTrue(new File(main.contentPath, "index.html").exists());
		// The files are in place, but the page has not been told yet: its last URL is still the
		// startup one.
		assertEquals(page, lastUrl(main.webView));
		idle();
		assertEquals("<html/>", read(new File(main.contentPath, "index.html")));
		assertEquals("png", read(new File(main.contentPath, "img/a.png")));
		// The download arrives as update.zip_tmp and ends as update.zip, whose time
		// requestForUpdate later compares with the server copy.
		assertTrue(new File(main.contentPath, "update.zip").exists());
		assertFalse(new File(main.contentPath, "update.zip_tmp").exists());
		assertEquals("javascript:mtkChangeFilePaths('file://" + main.contentPath + "', null);", lastUrl(main.webView));
	}

	@Test
	public void updateArchiveExtractionSkipsEntriesOutsideRegionFolder() throws Exception {
		startMain();
		// A file that is not a zip must not be renamed to update.zip.
		File broken = write(new File(main.contentPath, "update.zip_tmp"), "no zip");
		new DownloadThread("", main, main.webView, 55).extractUpdateArchive(broken.getPath());
		assertFalse(new File(main.contentPath, "update.zip").exists());

		// Both the entry climbing out with ../ and the entry "a." must be left out, while ok.txt
		// is still written.
		File archive = zip(new File(main.contentPath, "update.zip_tmp"), "../evil.txt", "x", "a.", "x", "ok.txt", "ok");
		new DownloadThread("", main, main.webView, 55).extractUpdateArchive(archive.getPath());
		idle();
		assertTrue(new File(main.contentPath, "ok.txt").exists());
		assertFalse(new File(main.contentPath, "../evil.txt").exists());
		assertFalse(new File(main.contentPath, "a.").exists());
		assertEquals("javascript:mtkChangeFilePaths('../55', null );", lastUrl(main.webView));
	}

	@Test
	public void downloadMapFileWaitsAndExtractsTiles() throws Exception {
		startMain();
		zip(new File(serverFolder, "maps/Toscana.zip"), "CycleMap/11/1/2.png", "tile", "../../evil.png", "x");
		String page = lastUrl(main.webView);
		// downloadMapFile returns only after the tiles are written, so no thread wait is needed;
		// only the page call is still queued.
		bridge.downloadMapFile(SERVER + "maps/Toscana.zip");
		assertEquals("tile", read(new File(tiles(), "CycleMap/11/1/2.png")));
		assertFalse(new File(tiles(), "../../evil.png").exists());
		assertEquals(page, lastUrl(main.webView));
		idle();
		// For a map download, the page is pointed at the storage folder itself, not the region
		// subfolder.
		assertEquals("javascript:mtkChangeFilePaths('file://" + main.getExternalFilesDir("storage") + "/', null);", lastUrl(main.webView));
	}

	@Test
	public void iconsCsvGetsLocalSymbolPaths() throws Exception {
		startMain();
		// Example: the symbol URL ending in gm/img/symbols/layout_2/bar.png becomes contentPath +
		// "bar.png"; every other field passes through unchanged.
		bridge.setIconsCsv("1,bars,http://www.content-host.example/gm/img/symbols/layout_2/bar.png,11,43,,Bar");
		assertEquals("1,bars," + main.contentPath + "bar.png,11,43,,Bar", read(new File(main.contentPath, "icons.csv")));
		// No idle() is needed here, so the finish callback is loaded on the calling thread.
		assertEquals("javascript:viewSync_downloadFinished();", lastUrl(main.webView));
	}

	@Test
	public void localMapZipIsExtractedAndReportedAvailable() throws Exception {
		startMain();
		assertFalse(bridge.isOfflineMapAvailable());
		// For region 55, a Toscana.zip in the storage folder counts as the offline map; region 7
		// uses Vinschgau.zip (see below).
		zip(new File(main.getExternalFilesDir("storage"), "Toscana.zip"), "CycleMap/9/1/1.png", "t", "../x.png", "x");
		assertTrue(bridge.isOfflineMapAvailable());
		bridge.extractMapTiles();
		assertEquals("t", read(new File(tiles(), "CycleMap/9/1/1.png")));
		assertFalse(new File(tiles(), "../x.png").exists());
		// The zip holds two entries, and the last progress call reads (0, 2).
		assertEquals("javascript:viewSync_updateProgressBarInPercent(0, 2);", lastUrl(main.webView));
	}

	@Test
	public void regionSwitchChangesFolderAndMapZip() throws Exception {
		startMain();
		// The id arrives as a string, is stored as an int, and moves contentPath to the storage/7/
		// folder.
		bridge.setRegionId("7");
		assertEquals(7, main.currentRegionId);
		assertTrue(main.contentPath.endsWith("/storage/7/"));
		bridge.askForMapDownload();
		// Confirming the dialog posts the page call, which idle() then runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:mtkLoadOfflineMapData( 'Vinschgau.zip' );", lastUrl(main.webView));
		bridge.setInterfaceLanguage();
		// Robolectric's default locale is English, hence 'en'.
		assertEquals("javascript:mtkSetInterfaceLangShortName( 'en' );", lastUrl(main.webView));
	}

	@Test
	public void screensOpenFromThePage() throws Exception {
		startMain();
		// All extras are passed as strings, including the boolean and the region id.
		bridge.showMap(true, "file:///r.kml");
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityOfflineMap.class.getName(), map.getComponent().getClassName());
		assertEquals("true", map.getStringExtra("online"));
		assertEquals("55", map.getStringExtra("regionId"));
		assertEquals("file:///r.kml", map.getStringExtra("routeFileName"));

		bridge.openWebsite("http://example.org/");
		Intent website = shadowOf(main).getNextStartedActivity();
		assertEquals(TorrizaWebsiteActivity.class.getName(), website.getComponent().getClassName());
		assertEquals("http://example.org/", website.getStringExtra("url"));

		bridge.playVideo(main.contentPath + "film.mp4");
		Intent video = shadowOf(main).getNextStartedActivity();
		// Building the player from the started intent checks that the path survives the trip
		// through the "fileName" extra.
		TorrizaVideoActivity player = Robolectric.buildActivity(TorrizaVideoActivity.class, video).setup().get();
		assertEquals(main.contentPath + "film.mp4", shadowOf(player.videoView).getVideoPath());
		assertTrue(player.videoView.isPlaying());
	}

	@Test
	public void metaDataAndRouteKeyRoundTrip() throws Exception {
		startMain();
		// When nothing has been saved yet, both loaders give an empty string rather than null.
		assertEquals("", bridge.loadMetaData());
		assertEquals("", bridge.loadRouteKey());
		// The non-ASCII key shows that metadata keeps its encoding through save and load.
		bridge.saveMetaData("{\"ä\":1}");
		bridge.saveRouteKey("key1");
		assertEquals("{\"ä\":1}", bridge.loadMetaData());
		// The route key comes back with a trailing newline; metadata comes back without one.
		assertEquals("key1\n", bridge.loadRouteKey());
		bridge.showDebugText("hello");
		assertTrue(ShadowLog.getLogsForTag("torriza").stream().anyMatch(l -> l.msg.equals("Debug text: hello")));
	}

	@Test
	public void requestDownloadReportsPresentFileOrDownloadsOnYes() throws Exception {
		startMain();
		// When the file is already in the region folder, no dialog appears and the page is told
		// the local path at once.
		write(new File(main.contentPath, "there.pdf"), "pdf");
		bridge.requestDownload("http://x/there.pdf", "Laden?");
		assertEquals("javascript:nativeInterface.onDownloadFinishedIntern('http://x/there.pdf','" + main.contentPath + "there.pdf');",
				lastUrl(main.webView));

		// Example of the video path rewrite: a request for .../var/clip.mp4 is fetched from
		// waynet/apps/videos/clip.mp4, and the page is told that URL.
		write(new File(serverFolder, "waynet/apps/videos/clip.mp4"), "video");
		bridge.requestDownload("http://www.content-host.example/var/clip.mp4", "Video laden?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The click starts the downloader thread; join waits for it and then runs its page call.
		join(TorrizaDownloader.class);
		assertEquals("video", read(new File(main.contentPath, "clip.mp4")));
		assertEquals("javascript:webApp.regionApp.closeTopView(); nativeInterface.onDownloadFinishedIntern('"
				+ SERVER + "waynet/apps/videos/clip.mp4','" + main.contentPath + "clip.mp4');", lastUrl(main.webView));

		zip(new File(serverFolder, "tiles.zip"), "CycleMap/5/1/1.png", "t");
		bridge.requestDownload(SERVER + "tiles.zip", "Karte laden?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		join(TorrizaDownloader.class);
		assertEquals("t", read(new File(tiles(), "CycleMap/5/1/1.png")));
		// File.length is also 0 for a missing file, so this holds whether tiles.zip was removed or
		// left empty.
		assertEquals(0, new File(main.contentPath, "tiles.zip").length());
		assertFalse(new File(main.contentPath, "tiles.zip_tmp").exists());

		bridge.requestDownload(SERVER + "missing.pdf", "Laden?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		join(TorrizaDownloader.class);
		// A failed download only closes the top view; no finish call follows.
		assertEquals("javascript:webApp.regionApp.closeTopView();", lastUrl(main.webView));
	}

	@Test
	public void updateRequestComparesServerAndLocalArchiveTimes() throws Exception {
		startMain();
		File local = write(new File(main.contentPath, "update.zip"), "");
		File remote = zip(new File(serverFolder, "updatearchive_55.zip"), "a", "b");
		// Local archive time 1,000,000,000,000 ms, server 1,100,000,000,000 ms: the server copy is
		// newer, so the update view is offered.
		local.setLastModified(1000000000000L);
		remote.setLastModified(1100000000000L);
		bridge.requestForUpdate(800);
		assertEquals("javascript:mtkShowUpdateAvailableView();", lastUrl(main.webView));

		// Now the server copy is older, so the page gets the language call instead.
		remote.setLastModified(900000000000L);
		bridge.requestForUpdate(800);
		assertEquals("javascript:mtkSetInterfaceLangShortName( 'en' );", lastUrl(main.webView));

		// Server times as above, with the server copy older: "1.0" changes nothing, while "0.9"
		// deletes update.zip and shows the update view.
		bridge.requestForUpdate(800, "1.0");
		assertTrue(local.exists());
		bridge.requestForUpdate(800, "0.9");
		assertFalse(local.exists());
		assertEquals("javascript:mtkShowUpdateAvailableView();", lastUrl(main.webView));

		// The one-element array lets the handler's reply be changed later in the test.
		String[] reply = {"2000000000\n"};
		server.createContext("/gm/leasing/appsync/updaterequest.php", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(reply[0].getBytes("UTF-8"));
			exchange.close();
		});
		// Blanking the page makes sure the next assert sees a fresh load.
		main.webView.loadUrl("about:blank");
		bridge.requestForUpdate(800);
		assertEquals("javascript:mtkShowUpdateAvailableView();", lastUrl(main.webView));
		// A reply that is not a number leads to no update view.
		reply[0] = "Fehler";
		bridge.requestForUpdate(800);
		assertEquals("javascript:mtkSetInterfaceLangShortName( 'en' );", lastUrl(main.webView));
	}
}
