/*
 * Hosts a fullscreen landscape WebView that runs the web app and bridges it to the device.
 * onCreate sets up the WebView, its client and a JavaScript bridge named "Android", then calls
 * setRegionId and reloadWebView, and starts a version check. setRegionId sets the per-region
 * storage paths under the external files dir, and reloadWebView reads them. reloadWebView loads
 * index.html from that folder when it exists and otherwise loads the remote page. The back key and
 * photos from takePhoto are passed to the web app and the region folder.
 */
package de.torriza.mtk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Toast;

import de.torriza.valdorcia.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

public class TorrizaMainActivity extends Activity {

	/**
	 * cid and regionId are shared by every instance; regionId[0] is the primary region, and every
	 * entry goes into the regionIds URL parameter.
	 */
	static int cid = 95;
	static int[] regionId = new int[]{55};


	/**
	 * Set to the running activity in onCreate, so getInstance returns the activity that last ran
	 * onCreate.
	 */
	private static TorrizaMainActivity instance = null;

	WebView webView;

	public String contentPath = "";
	public String contentPathTmp = "";

	TorrizaJavaScriptInterface torrizaJSInterface = null;

	private static final int CAMERA_PIC_REQUEST = 1337;

	public int currentRegionId = 0;

	public static synchronized TorrizaMainActivity getInstance()
	{
		if ( instance == null )
		{
			instance = new TorrizaMainActivity();
		}
		return instance;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;		


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
        setContentView(R.layout.main);


        //Die Orientation von sensor auf landscape beschränken
		Log.d("mtk","Orientation: " + getResources().getConfiguration().orientation );

		// Only a landscape configuration builds the WebView; otherwise this call only requests
		// landscape and leaves webView unset.
		if( getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
	        Log.d("mtk","Torriza Main Activity: OnCreate");

	        webView = (WebView) findViewById(R.id.webView1);
	        webView.getSettings().setPluginState(PluginState.ON_DEMAND);
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.getSettings().setDomStorageEnabled(true);
	        webView.getSettings().setPluginsEnabled(true);
	        webView.getSettings().setLoadWithOverviewMode(true);
	        webView.getSettings().setUseWideViewPort(true);
	        
	        webView.getSettings().setRenderPriority(RenderPriority.HIGH);

			// setAllowUniversalAccessFromFileURLs is missing on older API levels, so
			// NoSuchMethodError is caught and those devices still start.
			try {
		        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
			} catch( NoSuchMethodError e )
			{
				// Methode nicht verfügbar => ignorieren
			}
	        
	        TorrizaWebViewClient webViewClient = new TorrizaWebViewClient();
	        webView.setWebViewClient(webViewClient);

		     torrizaJSInterface = new TorrizaJavaScriptInterface( this );
		     torrizaJSInterface.setWebView( webView );
		     torrizaJSInterface.setCidRegionIdAndActivity( cid, regionId[0], this );
		     
		     
			// The bridge is reachable from page scripts as the global object Android.
			webView.addJavascriptInterface(torrizaJSInterface, "Android");

			Log.d("mtk","External storage dir: " + getExternalFilesDir("storage"));

			// Must come before reloadWebView, because it sets contentPath, which reloadWebView
			// uses to look for index.html. It also needs torrizaJSInterface to exist already.
			setRegionId( regionId[0] );
			reloadWebView();
			
			// If the package lookup fails, version and packageName stay empty and the check still
			// starts, with an empty appId.
			PackageInfo pInfo = null;
			String version = "";
			String packageName = "";
			try {
				pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			if( pInfo != null )
			{
				version = pInfo.versionName;
				packageName = pInfo.packageName;
			}
			new AppVersionRequestThread( this, version, "http://www.content-host.example/gm/leasing/appsync/getAppVersion.php?os=Android&appId="+packageName ).start();
		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	boolean processed = false;

    	// Back is passed to the web app to close its top view and is always consumed, so the back
    	// key never finishes this activity.
    	if( keyCode == KeyEvent.KEYCODE_BACK )
		{
    		webView.loadUrl( "javascript:webApp.regionApp.closeTopView();" );
    		processed = true;
		} else
		{
			processed = super.onKeyDown(keyCode, event);
		}
        return processed;
    }

    public void showNewVersionAvailableAlert()
    {
			// The dialog is built inside runOnUiThread, so callers on background threads can use
			// this method.
			runOnUiThread( new Runnable() {
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(TorrizaMainActivity.this);
					 
					alert.setTitle( "App Update" );
					alert.setMessage( "Es ist eine neuere Version dieser App verfügbar. Möchten Sie diese jetzt laden?" );
					 
					final Context _context = TorrizaMainActivity.this;
					 
					alert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						  // The market: URI opens the store listing for this package; if no
						  // activity can handle it, a toast is shown instead.
						  Uri uri = Uri.parse("market://details?id=" + getPackageName());
						  Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						  try {
						      startActivity(goToMarket);
						  } catch (ActivityNotFoundException e) {
							    Toast.makeText(_context,
							    		"Der Play Store kann nicht geöffnet werden", Toast.LENGTH_LONG).show();
						  }
					  }
					});

					 
					alert.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
					    // Canceled.
					  }
					});
					 
					alert.show();				
					 
				}
			});
    }

	public void openOfflineMapActivity( View v, boolean online, String routeFileName )
	{        
        // The extras go out as strings, for example online true gives "true" and currentRegionId
        // 55 gives "55".
        Intent mapIntent = new Intent( v.getContext(), ActivityOfflineMap.class );
        mapIntent.putExtra("routeFileName", routeFileName );
        mapIntent.putExtra("online", Boolean.valueOf( online ).toString() );
        mapIntent.putExtra("regionId", new Integer( this.currentRegionId ).toString() );
        v.getContext().startActivity( mapIntent );
	}

	public void takePhoto()
	{
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		// The result comes back in onActivityResult under CAMERA_PIC_REQUEST.
		startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST); 
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
		// Only the request code and the presence of extras are checked; the "data" extra holds the
		// small Bitmap the camera returns.
		if (requestCode == CAMERA_PIC_REQUEST && data != null && data.getExtras() != null ) { 
			Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
			// The name uses the current milliseconds, for example contentPath + "userpic_123.jpg",
			// so each photo gets its own file.
			String localImageFileName = contentPath + "userpic_" + System.currentTimeMillis()+".jpg";
			try {
				OutputStream stream = new FileOutputStream( localImageFileName );
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, stream );
				stream.close();
				// Append mode (true) adds each photo's record to the existing userpics.txt instead
				// of replacing it.
				BufferedWriter out = new BufferedWriter( new FileWriter( contentPath+"userpics.txt", true ) );
				LocationManager oSystemService = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
				// This is the last GPS fix and may be null when none is known; then 0,0 is written
				// in place of the coordinates.
				Location oLocation = oSystemService.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if( oLocation != null ) {
					Log.d("mtk", "new user pic: "+ ( 0 + "," + 16 + "," + "foto.png," + oLocation.getLongitude() + "," + oLocation.getLatitude() + "," + localImageFileName + ",,") );
					// Record layout: 0,16,foto.png,longitude,latitude,image path, followed by two
					// empty fields.
					out.write( 0 + "," + 16 + "," + "foto.png," + oLocation.getLongitude() + "," + oLocation.getLatitude() + "," + localImageFileName + ",," );
				} else {
					out.write( 0 + "," + 16 + "," + "foto.png,0,0," + localImageFileName + ",," );
				}
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} 
	}

	/**
     * 
     * @param location location of the files
     * @param days number of days
     * @return number of deleted files (also folders)
     */
    static int clearCacheFolder(final File location, final int days)
    {
        int deletedFiles = 0;
        // A null or non-directory location returns 0. Subdirectories are walked recursively and
        // their counts added. Any exception is logged, and the count reached so far is returned.
        if (location != null && location.isDirectory())
        {
            try {
                File[] files = location.listFiles();
                for (File f : files)
                {
                    if (f.isDirectory())
                    {
                        deletedFiles += clearCacheFolder(f, days);
                    }
                    long lastModified = f.lastModified();
                    long now = new java.util.Date().getTime();
                }
            }catch(Exception e)
            {
            	Log.e("mtk", String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }

        return deletedFiles;
    }

    public void reloadWebView()
    {
		// App Version
		PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// updatetime updateZipFile
		int updateTime = 0;
		File updateFile = new File( contentPath+"update.zip" );
		if( updateFile.exists() )
		{
			// Seconds since the epoch of update.zip's modification time, for example 1234567890123
			// ms becomes 1234567890; it stays 0 when the file is absent.
			updateTime = (int) ( new Date( updateFile.lastModified() ).getTime()/1000L );
		}

		File file = new File( contentPath+"index.html" );
		
		// Builds a URL-encoded JSON array of quoted ids (%5B is "[", %22 is a quote, %5D is "]");
		// for {55} the result is %5B%2255%22%5D.
		StringBuilder sb = new StringBuilder();
		sb.append("%5B%22");
		sb.append( new Integer( regionId[0] ).toString() );
		sb.append("%22");
		for( int i = 1; i < regionId.length; i++ )
		{
			sb.append(",%22");
			sb.append(new Integer( regionId[i] ).toString());
			sb.append("%22");
		}
		sb.append("%5D");
		String regionIds = sb.toString();

		// InApp.jpg is copied from the assets into the cache dir only when it is missing there, so
		// later reloads reuse the copy. Any failure is rethrown as a RuntimeException.
		File f = new File( getCacheDir() + "/InApp.jpg" );
		if( !f.exists() )
		{
		    InputStream is = null;
		    
		    try {
		        is = getAssets().open("InApp.jpg");

		        // The buffer is sized from available() and filled with a single read.
		        byte[] buffer = new byte[ is.available() ];
		        is.read( buffer );
		        is.close();
		        FileOutputStream fos = new FileOutputStream( f );
		        fos.write( buffer );
		        fos.close();
		    } catch( Exception e )
		    {
		    	throw new RuntimeException(e);
		    }
		}

		String inAppFileName = f.getPath();
		Log.d("mtk", "inapp: " + f.length() );

			if( file.exists() )
			{
				String url = "file://" + contentPath + "index.html?cid=" + cid + "&regionid=" + new Integer( regionId[0] ).toString() + "&regionIds="+regionIds+"&time="+updateTime+"&offline=1&layout=2&version=" + ((pInfo!=null)?pInfo.versionName:"")+"&inAppImageFileName=" + inAppFileName + "&lang="+Locale.getDefault().getLanguage();
				Log.d("mtk","loading URL: "+url);
				webView.loadUrl(url);
			} else
			{
				String url = "https://www.content-host.example/gm/ui/html5_2/index.html?cid="+cid+"&regionid=" + new Integer( regionId[0] ).toString() + "&regionIds="+regionIds+"&time="+updateTime+"&offline=1&layout=2&version=" + ((pInfo!=null)?pInfo.versionName:"")+"&inAppImageFileName=/gm/apps/inAppImages/"+new Integer( regionId[0] ).toString()+"/InApp.jpg&lang="+Locale.getDefault().getLanguage();
				Log.d("mtk","loading URL: "+url);
				webView.loadUrl(url);
			}
	}

	public void showAlertDialog( final String msg )
	{
		class AlertDialogTask implements Runnable {
			String message = "";

			AlertDialogTask( String msg ) {
				message = msg;
			}

			public void run() {
				// The dialog can't be cancelled, so it closes only through OK, which reloads the
				// WebView.
				AlertDialog ad = new AlertDialog.Builder( TorrizaMainActivity.this ).create();
				ad.setCancelable( false );
				ad.setMessage( message );
				ad.setButton( AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						  reloadWebView();
					}
				});
				ad.show();
			}
		}

		runOnUiThread( new AlertDialogTask( msg ) );
	}

	public void setRegionId( int regionId )
	{
		this.currentRegionId  = regionId;
		// For regionId 55 this gives <external files>/storage/55/ and <external
		// files>/storage/55_tmp/, each ending in a separator so file names can be appended
		// directly.
		contentPath = getExternalFilesDir("storage")+File.separator+regionId+File.separator;
		contentPathTmp = getExternalFilesDir("storage")+File.separator+regionId+"_tmp"+File.separator;

	    // torrizaJSInterface must already exist, so this is only valid after the setup in
	    // onCreate.
	    torrizaJSInterface.setCidRegionIdAndActivity( cid, regionId, this );

	}
}
