/*
 * A fullscreen activity that shows the page named by the "url" intent extra in a WebView with
 * JavaScript, DOM storage and the same "Android" bridge as the main screen. A progress dialog that
 * can't be cancelled is shown before loading. TorrizaWebViewClient cancels it in onPageFinished
 * through mWebsiteActivity, so the client gets that reference before loadUrl runs.
 */
package de.torriza.mtk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import de.torriza.valdorcia.R;

public class TorrizaWebsiteActivity extends Activity {

	WebView mWebView = null;
	WebView mMainWebView = null;
	ProgressDialog mDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_torriza_website);

		mWebView = (WebView) findViewById( R.id.webView1 );
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
        TorrizaWebViewClient webViewClient = new TorrizaWebViewClient();
        // Without this link, onPageFinished has no activity to reach, and mDialog, which can't be
        // cancelled, would stay on screen.
        webViewClient.mWebsiteActivity = this;
        mWebView.setWebViewClient(webViewClient);
		
		TorrizaJavaScriptInterface torrizaJSInterface = new TorrizaJavaScriptInterface( this );
		torrizaJSInterface.setWebView( mWebView );
		mWebView.addJavascriptInterface( torrizaJSInterface, "Android");
		mWebView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
		
		mDialog = new ProgressDialog( this );
		mDialog.setMessage( "Seite wird geladen...");
		mDialog.setCancelable( false );
		mDialog.show();
        mWebView.loadUrl( getIntent().getStringExtra("url") );
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public void finish() {
		super.finish();
	}
	
}
