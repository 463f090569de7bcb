/*
 * Turns JavaScript alert() calls into log entries. onJsAlert logs the message and confirms the
 * result so the script goes on, then returns true so the WebView shows no dialog of its own. The
 * constructor ignores its view.
 */
package de.torriza.mtk;

import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class TorrizaWebChromeClient extends WebChromeClient {

	static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER =
	        new FrameLayout.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.MATCH_PARENT,
	                Gravity.CENTER);

	public TorrizaWebChromeClient( WebView view ) {
	}

	public boolean onJsAlert( WebView webView, String url, String message, final JsResult result ) {
	    Log.d( "mtk", "JS Alert: " + message );
	    result.confirm();

	    return true;
	}
}
