/*
 * Runs each test against a live main screen. Before each test, a content server starts over a
 * fresh temp folder and the JVM's HTTP proxy properties point at it, so requests to SERVER are
 * answered from that folder. After each test, both are undone. startMain builds the main activity
 * in landscape, takes its "Android" JavaScript bridge and waits for the version check. The static
 * helpers wait for worker threads, drain the main looper and write plain or zipped fixture files.
 */
package de.torriza.mtk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The app as it runs: the main screen in landscape, its bridge, and the content-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String SERVER = "http://www.content-host.example/";
	File serverFolder;
	HttpServer server;
	TorrizaMainActivity main;
	TorrizaJavaScriptInterface bridge;

	@Before
	public void startServer() throws Exception {
		serverFolder = Files.createTempDirectory("server").toFile();
		// The proxy port below is read back from the address the server actually bound, not from
		// the 0 passed here.
		server = ContentServer.start(serverFolder, 0);
		// http.proxyHost only covers plain http URLs, so https requests never reach this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		// Reports 1,000,000 blocks total, free and available on external storage, so the app's
		// free-space check passes. lowStorageAlertReloadsOnOk registers smaller figures to trigger
		// the alert.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	void startMain() throws Exception {
		// Landscape must be set before building, because a portrait start only requests landscape
		// and leaves webView null.
		RuntimeEnvironment.setQualifiers("land");
		main = Robolectric.buildActivity(TorrizaMainActivity.class).setup().get();
		bridge = (TorrizaJavaScriptInterface) shadowOf(main.webView).getJavascriptInterface("Android");
		// The region folder is created so that tests can write fixtures into contentPath straight
		// away.
		new File(main.contentPath).mkdirs();
		// Waiting for the version check settles its dialog and the page URLs before the test looks
		// at them.
		join(AppVersionRequestThread.class);
	}

	/** Waits for the threads of that class, or of an anonymous class within it, then idles the main looper. */
	static void join(Class<?> type) throws InterruptedException {
		waitFor(type);
		idle();
	}

	/** Waits for those threads alone: what they handed to the UI thread is still queued. */
	static void waitFor(Class<?> type) throws InterruptedException {
		// Only threads alive at this snapshot are waited for. Each wait gives up silently after 10
		// seconds.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The enclosing-class check also catches anonymous Thread subclasses declared inside
			// type.
			if (type.isInstance(t) || t.getClass().getEnclosingClass() == type) t.join(10000);
		}
	}

	static void idle() {
		// Runs every task queued on the main looper, including those posted by worker threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String lastUrl(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A zip of entries given as name, text, name, text, ... */
	static File zip(File file, String... entries) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries are taken in name/text pairs. An odd count leaves a name without text, and
			// entries[i + 1] then throws.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}
}
