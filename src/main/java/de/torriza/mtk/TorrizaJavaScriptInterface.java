/*
 * Acts as the native bridge for the WebView pages: its @JavascriptInterface methods are called
 * from page script, and most report back by loading "javascript:" URLs into mWebView. setWebView
 * and setCidRegionIdAndActivity must run first, because they fill the WebView, the main activity,
 * the region-dependent contentPath and mapFileName that nearly every other method reads. Files are
 * kept under storage/<regionId>/, and map tiles are unpacked from the region's zip into the
 * osmdroid tiles folder. Update checks compare a server timestamp with the modification time of
 * update.zip. Long work is either handed to download threads or done on the calling bridge thread.
 */
package de.torriza.mtk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TorrizaJavaScriptInterface extends Activity {
	
	/**
	 * Yes-button handler for the download dialog in requestDownload; it keeps the URL, target file
	 * and WebView until the user confirms, then starts a TorrizaDownloader with them.
	 */
	final class TorrizaDownloadFileOnClickListener implements DialogInterface.OnClickListener {
		
		private String mUrl = "";
		private String mLocalFileName = "";
		private String mTitle = "";
		private WebView mWebView = null;
		
		public TorrizaDownloadFileOnClickListener( String url, String localFileName, WebView webView ) {
			mUrl = url;
			mLocalFileName = localFileName;
			mWebView = webView;
		}
		
		@Override
		public void onClick( DialogInterface dialog, int which ){
			TorrizaDownloader downloader = new TorrizaDownloader();
			downloader.start( mUrl, mLocalFileName, mWebView, mMainActivity );
		}
	};
	
	int cid;
	int regionId;
	Context mContext;
	WebView mWebView;
	TorrizaMainActivity mMainActivity;
	String relativeContentPath = "";
	String contentPath = "";
	String mapFileName = "";
	/**
	 * downloadedUrls is only ever cleared here, in setIconsCsv.
	 */
	Boolean reloadWhenFinished = false;
	List<String> downloadedUrls = new ArrayList<String>();
	
	TorrizaJavaScriptInterface(Context c) {
		mContext = c;
	}
	
	public void setWebView( WebView w ) {
		mWebView = w;
	}
	
	/**
	 * Builds contentPath as <external storage>/<regionId>/; until this runs, contentPath is empty
	 * and file names resolve relative to the process. Region 55 uses Toscana.zip; every other
	 * region uses Vinschgau.zip.
	 */
	public void setCidRegionIdAndActivity( int newCid, int newRegionId, TorrizaMainActivity mainActivity ) {
		cid = newCid;
		regionId = newRegionId;
		mMainActivity = mainActivity;
		relativeContentPath = regionId + File.separator;
		contentPath = mContext.getExternalFilesDir("storage") + File.separator + relativeContentPath;
		if( regionId == 55 )
			mapFileName = "Toscana.zip";
		else
			mapFileName = "Vinschgau.zip";
	}
	
	@JavascriptInterface
	public void downloadFile( String urlStr ) {
		DownloadThread dt = new DownloadThread( urlStr, mMainActivity, mWebView, regionId );
		dt.start();
	}
	
	@JavascriptInterface
	public void downloadMapFile( String urlStr ) {
		// join blocks the calling bridge thread until the map download thread ends, so the page's
		// call does not return before that.
		DownloadMapThread dt = new DownloadMapThread( urlStr, mContext, mWebView );
		dt.start();
		
		try {
			dt.join();
		} catch( InterruptedException e ) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void navigateToStart( double lat, double lon ) {
		
	}
	
	@JavascriptInterface
	public void setIconsCsv( String txt ) {
		Log.d( "torriza", "writing icon csv data to: " + contentPath + "icons.csv" );
		// Rewrites every remote symbol base URL in the CSV to the local contentPath, so the icon
		// references point at files in the region folder. The page is then told the sync finished
		// even if writing failed.
		String newTxt = txt.replaceAll( "http://www.content-host.example/gm/img/symbols/layout_2/", 
										contentPath );
		File outputFile = new File( contentPath, "icons.csv" );
		Writer writer;
		
		try {
			writer = new BufferedWriter( new FileWriter( outputFile ) );
			writer.write( newTxt );
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mWebView.loadUrl( "javascript:viewSync_downloadFinished();" );
		downloadedUrls.clear();
	}
	
	/**
	 * read returns -1 only at end of stream, so the loop copies chunks of up to 100000 bytes until
	 * then. Both streams are closed here, so callers must not reuse them.
	 */
	public static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
	     byte[] buffer = new byte[100000];
	     int len;

	     while((len = in.read(buffer)) >= 0) {
	       out.write(buffer, 0, len);
	     }

	    in.close();
	    out.close();
	}
	
	@JavascriptInterface
	public void extractMapTiles() {
		try {
			ZipFile zipFile = new ZipFile(mContext.getExternalFilesDir("storage") + "/" + mapFileName);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			int elementsCount = zipFile.size();
			int elementsProcessed = 0;

			// Runs on the calling bridge thread; any IOException stops the loop and leaves the
			// entries extracted so far in place.
			while(entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				if(entry.isDirectory()) {
					// Assume directories are stored parents first then children.
					System.err.println("Extracting directory: " + entry.getName());
					(new File(entry.getName())).mkdir();
					continue;
				}

				File tilesDir =
						new File( Environment.getExternalStorageDirectory().getPath() 
								 + "/osmdroid/tiles/" );
				File newFile = new File( tilesDir, entry.getName() );
				// Comparing canonical paths resolves ".." and links, so an entry whose name would
				// land outside the tiles folder is skipped but still counted toward progress.
				String tilesDirPath = tilesDir.getCanonicalPath() + File.separator;
				
				if( !newFile.getCanonicalPath().startsWith( tilesDirPath ) ) {
					Log.d( "torriza", "Skipping zip entry outside tiles directory: " + entry.getName() );
					++elementsProcessed;
					continue;
				}
				
				newFile.getParentFile().mkdirs();

				copyInputStream(zipFile.getInputStream(entry),
						new BufferedOutputStream(new FileOutputStream( newFile ) ));
				
				// The count is checked before it is incremented, so with 25 written entries the
				// page gets progress at 0, 10 and 20 of zipFile.size(). Skipped entries advance
				// the count without reporting.
				if( elementsProcessed % 10 == 0 ) {
					mWebView.loadUrl( "javascript:viewSync_updateProgressBarInPercent(" + elementsProcessed + ", " + elementsCount + ");" );
				}
				
				++elementsProcessed;
			}

			zipFile.close();
		} catch( IOException e) {
			e.printStackTrace();
		}
		
		File mapFile = new File( mContext.getExternalFilesDir("storage") + "/" + mapFileName );
		
		if( mapFile.exists() ) {
			new File( Environment.getExternalStorageDirectory().getPath() 
					+ "/osmdroid/tiles/" + mapFileName ).mkdirs();
			
			File oldFile = 
					new File( Environment.getExternalStorageDirectory().getPath() 
							+ "/osmdroid/tiles/" + mapFileName );
			
			if( oldFile.exists() ) {
				oldFile.delete();
			}
		}
	}
	
	@JavascriptInterface
	public void loadLocalIndex() {
		Log.d( "torriza", "TRY TO RELOAD PAGE" );
		// Clears the current page body first, then asks the main activity to reload its WebView.
		mWebView.loadUrl("javascript:document.body.innerHTML = '';");
		mMainActivity.reloadWebView();
	}
	
	@JavascriptInterface
	public void showMap( boolean online, String routeFileName ) {
		Log.d( "torriza", "Showing map. filename: " + routeFileName );
		mMainActivity.openOfflineMapActivity( mWebView, online, routeFileName );
	}
	
	@JavascriptInterface
	public void showDebugText( String txt ) {
		Log.d( "torriza", "Debug text: " + txt );
	}
	
	@JavascriptInterface
	public String loadMetaData() {
		File f = new File( contentPath + "metaData.json" );
		
		try {
			FileInputStream fis = new FileInputStream( f );
			BufferedReader r = new BufferedReader( new InputStreamReader( fis, "UTF8" ) );
			StringBuilder total = new StringBuilder();
			String line;
			
			// readLine drops line breaks, so the JSON comes back as one joined line; any read
			// failure returns "".
			while ( ( line = r.readLine() ) != null ) {
				total.append( line );
			}
			r.close();
			return total.toString();
		} catch( FileNotFoundException e ) {
			e.printStackTrace();
		} catch ( IOException e1 ) {
			e1.printStackTrace();
		}
		
		return "";
	}

	@JavascriptInterface
	public void saveMetaData( String data ) {
		new File( contentPath ).mkdirs();
		Log.d( "torriza", "writing meta data to: " + contentPath + "metaData.json" );
		File f = new File( contentPath + "metaData.json" );
		
		try {
			FileOutputStream fos = new FileOutputStream( f );
			Writer out = new OutputStreamWriter( fos, "UTF8" );
			out.write( data );
			out.close();
		} catch( FileNotFoundException e ) {
			e.printStackTrace();
		} catch( UnsupportedEncodingException e ) {
			e.printStackTrace();
		} catch ( IOException e1 ) {
			e1.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public String loadRouteKey() throws IOException {
		try {
			BufferedReader br = new BufferedReader(new FileReader( 
							TorrizaMainActivity.getInstance().contentPath + "routekey.txt" ));
			try {
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();

				while ( line != null) {
					sb.append( line );
					sb.append( "\n" );
					line = br.readLine();
				}
				return sb.toString();
			} finally {
				br.close();
			}
		} catch( Exception e ) {
			return "";
		}
	}
	
	@JavascriptInterface
	public void saveRouteKey( String routeKey ) {
		BufferedWriter writer = null;
		try {
			// Overwrites routekey.txt in the main activity's contentPath; write errors are ignored
			// and the writer is always closed.
			writer = new BufferedWriter( new FileWriter(
										TorrizaMainActivity.getInstance().
										contentPath + "routekey.txt" ) );
			writer.write( routeKey );
		} catch( IOException e ) {
			///do nothing
		} finally {
			try {
				if ( writer != null)
					writer.close();
			} catch ( IOException e ) {
				
			}
		}
	}
	
	
	@JavascriptInterface
	public void offlineOverlayGoBack() {
	}
	
	@JavascriptInterface
	public void openWebsite( String url ) {
		Intent websiteIntent = new Intent( mContext, TorrizaWebsiteActivity.class );
		websiteIntent.putExtra( "url", url );
		mContext.startActivity( websiteIntent );
	}
	
	@JavascriptInterface
	public void closeWebsite() {
	}
	
	@JavascriptInterface
	public void takePhoto() {
		mMainActivity.takePhoto();
	}
	
	@JavascriptInterface
	public boolean isOfflineMapAvailable() {
		// Availability means only that the region's zip exists in external storage; whether tiles
		// were extracted is not checked.
		File mapFile = new File( mContext.getExternalFilesDir("storage") + "/" + mapFileName );
		
		if( mapFile.exists() ) {
			return true;
		}
		
		return false;
	}
	
	@JavascriptInterface
	public void askForMapDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setMessage( "Möchten Sie das Offline-Kartenmaterial jetzt laden?" )
	           .setCancelable(false)
	           .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Hands the region's zip name back to the page script, which decides how to
	            	   // load it.
	            	   mWebView.loadUrl( "javascript:mtkLoadOfflineMapData( '" + mapFileName + "' );" );
	               }
	           })
	           .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	@JavascriptInterface
	public void requestDownload( String url, String title ) {
		// Takes the text after the last '/'; with no '/', lastIndexOf gives -1 and the whole URL
		// is used. An .mp4 under "/var/" is fetched from the fixed video folder under the same
		// name.
		String fileName = url.substring( url.lastIndexOf("/")+1 );
		
		if( url.contains( "/var/" ) && url.contains( ".mp4" ) )
			url = "http://www.content-host.example/waynet/apps/videos/" + fileName;
		
		Log.d( "torriza", "file exists? - " + mMainActivity.contentPath + fileName );
		String localFileName = mMainActivity.contentPath + fileName;
		
		// An existing local copy is reported to the page at once with no prompt; otherwise the
		// dialog asks first, and only "yes" starts the download.
		if( new File( localFileName ).exists() ) {
			mWebView.loadUrl( "javascript:nativeInterface.onDownloadFinishedIntern('"+ url + "','" + localFileName + "');" );
		} else {
			TorrizaDownloadFileOnClickListener onClickListenerYes = new TorrizaDownloadFileOnClickListener( url, localFileName, mWebView );
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		    builder.setMessage( title )
		           .setCancelable(false)
		           .setPositiveButton( mMainActivity.getString( android.R.string.yes ), onClickListenerYes )
		           .setNegativeButton( mMainActivity.getString( android.R.string.no ), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	}
	
	@JavascriptInterface
	public void requestForUpdate() {
		Log.d( "torriza", "server update request" );
	}
	
	@JavascriptInterface
	public void requestForUpdate( int screenWidth ) {
		int timestampServer = 0;
			
		try {
		    URL url = new URL( "http://www.content-host.example/gm/leasing/appsync/updaterequest.php?regionid=" + regionId );
		    URLConnection con = url.openConnection();
		    
		    // No content type means the request gave nothing usable, so the check ends without
		    // calling back into the page.
		    if( con.getContentType() == null )
		    	return;
		    
			Pattern p = Pattern.compile( "text/html;\\s+charset=([^\\s]+)\\s*" );
		    Matcher m = p.matcher( con.getContentType() );
		    
		    /* If Content-Type doesn't match this pre-conception, choose default and 
		     * hope for the best. */
		    String charset = m.matches() ? m.group(1) : "ISO-8859-1";
		    Reader r = new InputStreamReader( con.getInputStream(), charset );
		    StringBuilder buf = new StringBuilder();
		    
		    while ( true ) {
		      int ch = r.read();
		      
		      if ( ch < 0 )
		        break;
		      
		      buf.append( (char) ch );
		    }
		    r.close();
		    
		    String str = buf.toString();
		    // If the fetch or parse fails, timestampServer stays 0.
		    timestampServer = Integer.parseInt( str.trim() );
		    Log.d( "torriza", "server update time: " + str );
		} catch ( MalformedURLException e ) {
		    e.printStackTrace();
		} catch ( IOException e ) {
		    e.printStackTrace();
		} catch ( NumberFormatException e ) {
		    e.printStackTrace();
		}
		
		File file = new File( contentPath + "update.zip" );
		// lastModified is 0 for a missing file. Example: server 1500000000 against a missing
		// update.zip gives 1500000000 > 0, so the update view shows. A failed fetch gives 0 > 0,
		// so the interface language is set instead.
		Date lastModDate = new Date( file.lastModified() );
		int timestampLocal = (int) ( lastModDate.getTime() / 1000L );
		
		Log.d( "torriza", "Local update time: " + timestampLocal );
		
		if( timestampServer > timestampLocal ) {
			mWebView.loadUrl( "javascript:mtkShowUpdateAvailableView();" );
		} else {
			setInterfaceLanguage();
		}
	}
	
	@JavascriptInterface
	public void requestForUpdate( int screenWidth, String metaDataAppVersion ) {
		PackageInfo pInfo = null;
		try {
		    pInfo = mMainActivity.getPackageManager().getPackageInfo( mMainActivity.getPackageName(), 0 );
		} catch ( PackageManager.NameNotFoundException e ) {
		    e.printStackTrace();
		}
		
		String versionName = "";
		
		if( pInfo != null ) {
			versionName = pInfo.versionName;
		}
		
		// The reset only happens when both versions are known and differ. Zeroing the page's
		// stored time for this region and deleting update.zip makes the timestamp check below see
		// a local time of 0.
		if( versionName.equals("") == false && 
			metaDataAppVersion.equals("") == false &&
			metaDataAppVersion.equals("undefined") == false &&
			versionName.equals( metaDataAppVersion ) == false ) {
			
			mWebView.loadUrl( "javascript:window.localStorage.setItem('time_" 
					+ regionId + "', 0 );" );
			
			File file = new File( contentPath + "update.zip" );
			file.delete();
		} 
		
		requestForUpdate( screenWidth );
	}
	
	@JavascriptInterface
	public void playVideo( String fileName ) {
		Intent videoIntent = new Intent( mContext, TorrizaVideoActivity.class );
		videoIntent.putExtra( "fileName", fileName );
		mContext.startActivity( videoIntent );
	}
	
	@JavascriptInterface
	public void setInterfaceLanguage() {
		// Sends the device language code, such as "de", to the page.
		mWebView.loadUrl( "javascript:mtkSetInterfaceLangShortName( '" + Locale.getDefault().getLanguage() + "' );" );
	}
	
	@JavascriptInterface
	public void setRegionId( String regionId ) {
		// parseInt throws NumberFormatException on a non-numeric string; it is not caught here.
		mMainActivity.setRegionId( Integer.parseInt( regionId ) );
	}
	
	@JavascriptInterface
	public void swapData() {
	}
}
