/*
 * Decides which navigations the WebView handles itself, and closes the loading dialog of a
 * TorrizaWebsiteActivity when a page finishes.
 */
package de.torriza.mtk;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.torriza.valdorcia.R;

public class TorrizaWebViewClient extends WebViewClient {
	
	public TorrizaWebsiteActivity mWebsiteActivity = null;
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	boolean returnValue = false;

    	Log.d("mtk","Loading URL: "+url);

    	if( !url.contains("file:///") )
		{

			Log.d("mtk","current url: "+view.getUrl());
			if( view.getUrl() != null && !view.getUrl().contains("http://") && !view.getUrl().contains("https://") )
			{
				WebView webView = (WebView) view.findViewById(R.id.webView1);

				// Backslash und Hochkomma für das JS-String-Literal maskieren
				String escapedUrl = url.replace( "\\", "\\\\" ).replace( "'", "\\'" );
				webView.loadUrl( "javascript:mtkAddTopView( new ViewWebsite( '"+ escapedUrl +"' ) );" );

				
				returnValue = true;

			}
		}

        // Returning True means that application wants to leave the current
        // WebView
        // and handle the url itself, otherwise return false.
 
        return returnValue;
    }

    public void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      // Only TorrizaWebsiteActivity sets mWebsiteActivity; in the main screen it stays null and
      // nothing is cancelled.
      if( mWebsiteActivity != null )
      {
    	 mWebsiteActivity.mDialog.cancel();
      }
    }
}
