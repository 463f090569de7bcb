/*
 * Shows a full-screen WebView that loads the per-region offlineOverlay.html page from the app's
 * external "storage" directory, with a TorrizaJavaScriptInterface exposed to that page as
 * "Android". The intent extras build the page query. With iconId "0", the region comes from the
 * regionId extra and imageFileName is passed along. With any other iconId, the region comes from
 * the main activity's currentRegionId.
 */
package de.torriza.mtk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.torriza.valdorcia.R;

import java.io.File;

public class TorrizaImageActivity extends Activity {
	
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_torriza_image);
				
		webView = (WebView)findViewById(R.id.webView1);
		webView.getSettings().setPluginState( WebSettings.PluginState.ON_DEMAND );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setDomStorageEnabled(true);
		
		try {
			// Older platforms lack these setters and throw NoSuchMethodError, which is swallowed
			// so the page still loads. Pages loaded from file URLs may read other file URLs, but
			// may not reach other origins.
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
		} catch( NoSuchMethodError err ) {}

		TorrizaJavaScriptInterface torrizaJSInterface = new TorrizaJavaScriptInterface(this);
		torrizaJSInterface.setWebView( webView );
		webView.addJavascriptInterface(torrizaJSInterface, "Android");
		webView.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );

		Log.d( "torriza", "Icon id: " + getIntent().getStringExtra( "iconId" ) );
		Log.d( "torriza", "imageFileName: " + getIntent().getStringExtra( "imageFileName" ) );
		
		// Example: iconId "0", regionId "55" and imageFileName "a.jpg" load
		// .../storage/55/offlineOverlay.html?iconId=0&imagefilename=a.jpg&regionId=55.
		if( getIntent().getStringExtra( "iconId" ).equals("0") ) 
			webView.loadUrl( "file://" 
					+ getExternalFilesDir("storage") + File.separator +
					getIntent().getStringExtra( "regionId" ) + "/offlineOverlay.html?iconId=" +  
					getIntent().getStringExtra( "iconId" ) + "&imagefilename=" +
					getIntent().getStringExtra( "imageFileName" ) + "&regionId=" +
					getIntent().getStringExtra( "regionId" ) );
		else
			webView.loadUrl( "file://" 
					+ getExternalFilesDir("storage") + File.separator +
					TorrizaMainActivity.getInstance().currentRegionId + "/offlineOverlay.html?iconId=" +  
					getIntent().getStringExtra( "iconId" ) +
					"&regionId=" + TorrizaMainActivity.getInstance().currentRegionId );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is ever shown.
		return false;
	}

}
