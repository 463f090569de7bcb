/*
 * Tests the smaller screens and web clients on their own: the image screen's overlay URL, the
 * website screen's progress dialog, how links from the main page are routed, and JavaScript
 * alerts. Only the link test needs the running main screen; the others build their activity or
 * client from an intent or a bare WebView.
 */
package de.torriza.mtk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ScreensTest extends AppTestBase {

	@Test
	public void imageScreenLoadsOverlayForUserPhoto() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorrizaImageActivity.class)
				.putExtra("iconId", "0").putExtra("imageFileName", "userpic_1.jpg").putExtra("regionId", "55");
		TorrizaImageActivity image = Robolectric.buildActivity(TorrizaImageActivity.class, intent).setup().get();
		assertFalse(image.webView.getSettings().getAllowUniversalAccessFromFileURLs());
		// The extras become the query of the region's overlay page. Note the lowercase
		// imagefilename key in the URL.
		assertEquals("file://" + image.getExternalFilesDir("storage")
				+ "/55/offlineOverlay.html?iconId=0&imagefilename=userpic_1.jpg&regionId=55", lastUrl(image.webView));
	}

	@Test
	public void websiteScreenShowsProgressUntilPageFinished() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorrizaWebsiteActivity.class)
				.putExtra("url", "http://example.org/");
		TorrizaWebsiteActivity website = Robolectric.buildActivity(TorrizaWebsiteActivity.class, intent).setup().get();
		assertEquals("http://example.org/", lastUrl(website.mWebView));
		assertTrue(website.mDialog.isShowing());
		// Robolectric loads nothing itself, so the client's page-finished call is made by hand.
		shadowOf(website.mWebView).getWebViewClient().onPageFinished(website.mWebView, "http://example.org/");
		assertFalse(website.mDialog.isShowing());
	}

	@Test
	public void linkFromLocalContentOpensInAppWebsiteView() throws Exception {
		startMain();
		TorrizaWebViewClient client = new TorrizaWebViewClient();
		write(new java.io.File(main.contentPath, "index.html"), "");
		// Once index.html exists, the reload leaves a file: page loaded, which makes links count
		// as coming from local content.
		main.reloadWebView();
		assertTrue(client.shouldOverrideUrlLoading(main.webView, "http://example.org/it's"));
		// A web link from local content opens as a ViewWebsite in the page, with the apostrophe
		// escaped for the JavaScript string.
		assertEquals("javascript:mtkAddTopView( new ViewWebsite( 'http://example.org/it\\'s' ) );", lastUrl(main.webView));

		main.webView.loadUrl("http://example.org/");
		// Once the page itself is http or https, its links load normally.
		assertFalse(client.shouldOverrideUrlLoading(main.webView, "http://example.org/next"));
		main.webView.loadUrl("https://example.org/");
		assertFalse(client.shouldOverrideUrlLoading(main.webView, "https://example.org/next"));
		assertFalse(client.shouldOverrideUrlLoading(main.webView, "file:///sdcard/x.html"));
		// None of these calls loaded anything, so the last URL is unchanged.
		assertEquals("https://example.org/", lastUrl(main.webView));
	}

	@Test
	public void jsAlertIsLoggedAndConfirmed() {
		boolean[] confirmed = {false};
		// The receiver flag shows whether the alert was confirmed.
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
				confirmed[0] = true;
			}
		});
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		assertTrue(new TorrizaWebChromeClient(webView).onJsAlert(webView, "file:///x", "Hallo", result));
		assertTrue(confirmed[0]);
		assertTrue(ShadowLog.getLogsForTag("mtk").stream().anyMatch(l -> l.msg.equals("JS Alert: Hallo")));
	}
}
