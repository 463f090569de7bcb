/*
 * Boots the app once for a manual look rather than to assert anything. It optionally copies a
 * content folder into the app's storage folder, reports the host disk's real free space through
 * the StatFs shadow, starts the main screen, waits for the version check and prints the loaded URL
 * and any dialog. No content server is started here, so requests go wherever the proxy properties
 * given on the command line point.
 */
package de.torriza.mtk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app in its host, Robolectric; the plain test command does not run it.
 * mvn test -Dtest=StartApp [-Dcontent=FOLDER] [-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String content = System.getProperty("content", "");
		// An empty or unset content property skips the copy.
		if (!content.isEmpty()) {
			Path from = new File(content).toPath();
			Path to = app.getExternalFilesDir("storage").toPath();
			// Files.walk lists each folder before its contents, so target folders exist before
			// files are copied into them.
			try (Stream<Path> files = Files.walk(from)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					// Example: with -Dcontent=/x, the file /x/55/index.html is copied to
					// storage/55/index.html.
					Path target = to.resolve(from.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(target);
					else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		File storage = Environment.getExternalStorageDirectory();
		// Free space is counted in the shadow's 4096-byte blocks and capped at Integer.MAX_VALUE,
		// because registerStats takes ints; the cap only matters above about 8 TiB.
		int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / 4096);
		ShadowStatFs.registerStats(storage, blocks, blocks, blocks);

		TorrizaMainActivity activity = Robolectric.buildActivity(TorrizaMainActivity.class).setup().get();
		// AppTestBase.join is static, so it works here even though StartApp is not a subclass.
		AppTestBase.join(AppVersionRequestThread.class);

		System.out.println("Loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": "
					+ ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
	}
}
