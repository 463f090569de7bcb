/*
 * Downloads any URL to a caller-chosen local file on a new thread, with a progress view drawn by
 * the page's JavaScript. start() opens the view and returns at once, while the thread writes to
 * "<localFileName>_tmp", checks free space, and streams the data with progress updates. Names
 * containing ".zip" are unpacked into the osmdroid tiles folder by extractArchive, which then
 * replaces the temporary archive with an empty marker file named localFileName. Any other file is
 * renamed to localFileName. On completion the page closes the view and gets
 * onDownloadFinishedIntern with the URL and local name; on an exception only the view is closed.
 */
package de.torriza.mtk;

import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TorrizaDownloader {

/**
 * The first script runs directly on the caller's thread before the worker starts. All later web
 * view calls go through DownloadThread.loadUrlOnUiThread.
 */
public void start(final String urlStr, final String localFileName, final WebView webView, final TorrizaMainActivity mainActivity) {
    // Data is written under a temporary name, so localFileName only appears after a rename or as
    // the marker left by extraction.
    final String localFileNameTmp = localFileName+"_tmp";
	if(webView != null)
        webView.loadUrl("javascript:webApp.regionApp.addTopView( new ViewDownloadFile( webApp.regionApp, tr('Daten werden geladen, bitte warten...',(metaData?(metaData.customer?metaData.customer.currLangShortName:'de'):'de')) ) );");
							    new Thread() {
							    	public void run() {
										try {
											File file =  new File( localFileNameTmp );
											if (file.exists()) file.delete();
											new File(file.getParent()).mkdirs();

											URL url = new URL(urlStr);
											Log.d( "torriza", "download url:" + url);
											Log.d( "torriza", "downloaded file name:" + localFileNameTmp );
											URLConnection ucon = url.openConnection();
											int contentLength = ucon.getContentLength();
											StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
											// Free space on the external storage root, computed in
											// double to avoid int overflow.
											double sdAvailSize = (double)stat.getAvailableBlocks() *(double)stat.getBlockSize();
											
									        // Prepares a Looper on the new thread; each start()
									        // creates a fresh thread, so prepare runs once per
									        // thread.
									        Looper.prepare();
									        
									        // twice the download size plus 50 MB must be free
									        double size = contentLength * 2.0 + 52428800;
									        if( size > sdAvailSize ) {
									        	mainActivity.showAlertDialog(
									        			"Freier Speicher: " + 
									        			(int)(sdAvailSize / 1024.0 / 1024.0) +
									        			" MB\nUnsere App benötigt " +
									        			(int)(size / 1024.0 / 1024.0) +
									        			" MB. Bitte stellen Sie ausreichend Speicherplatz zur Verfügung.");
									        	// Ends the worker after the alert, without closing
									        	// the progress view or posting the finished
									        	// callback.
									        	return;
									        }
									        
											InputStream is = ucon.getInputStream();
											BufferedInputStream bis = new BufferedInputStream(is);
											/*
											 * Read bytes to the Buffer until there is nothing more to read(-1).
											 */
											OutputStream out = new FileOutputStream(file); 
											byte[] bytes = new byte[100000];
											int current = 0;
											int bytesSum = 0;
											
											while ((current = bis.read(bytes)) != -1) {
									        	out.write(bytes, 0, current);
									            bytesSum += current;
									            DownloadThread.loadUrlOnUiThread(webView, "javascript:webApp.regionApp.getTopView().updateProgress("+bytesSum+","+contentLength+",'MB');");
									        }
									
									        out.close();
									        bis.close();
									        long fileSize = file.length();
									        Log.d( "torriza", "File size: " + fileSize);
									        Log.d( "torriza", "File Path: " + file.getAbsolutePath());
									        
									        // Matches ".zip" anywhere in the name, so "x.zip" with
									        // its "_tmp" suffix qualifies.
									        if(localFileNameTmp.contains(".zip")) {
									        DownloadThread.loadUrlOnUiThread(webView, "javascript:webApp.regionApp.getTopView().updateLabelProgressTitle(tr('Daten werden entpackt',(metaData?(metaData.customer?metaData.customer.currLangShortName:'de'):'de')));");
									        	extractArchive(localFileNameTmp, webView, mainActivity);
									        } else {
									        	// After a successful rename nothing is left at the
									        	// temporary path, so delete only removes the file
									        	// when the rename did not happen.
									        	file.renameTo( new File(localFileName) );
									        	file.delete();
									        }
									        // The URL and local name are placed inside single
									        // quotes in the script.
									        DownloadThread.loadUrlOnUiThread(webView, "javascript:webApp.regionApp.closeTopView(); nativeInterface.onDownloadFinishedIntern('"+urlStr+"','"+localFileName+"');");
									        
									      } catch (Exception e) {
									        Log.d( "torriza", "Error: " + e);
									        // close the progress view of the failed download
									        DownloadThread.loadUrlOnUiThread(webView, "javascript:webApp.regionApp.closeTopView();");
									      }
										}
									}.start();
									
							}

/**
 * Only the output is closed, so the shared ZipInputStream stays open for the next entry.
 */
public static final void copyInputStream(InputStream in, OutputStream out)
  throws IOException {
	byte[] buffer = new byte[100000];
	int len;
	
	while((len = in.read(buffer)) >= 0)
	out.write(buffer, 0, len);
	
	out.close();
	}
      
/**
 * Canonical paths resolve ".." and symlinks; the separator suffix keeps a sibling such as
 * ".../tilesX" from passing as ".../tiles".
 */
private static boolean isInsideDirectory(File base, File target) throws IOException {
	String basePath = base.getCanonicalPath();
	String targetPath = target.getCanonicalPath();
	return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
}

/**
 * Unpacks file entries into the osmdroid tiles folder, reporting progress every 100 counted
 * entries against the archive's byte length. It then deletes the archive and creates an empty
 * marker by dropping four characters: "x.zip_tmp" becomes "x.zip". An IOException skips both the
 * delete and the marker.
 */
public void extractArchive(String filePath, WebView webView, TorrizaMainActivity mainActivity) {
	 try {
		FileInputStream fis = new FileInputStream(new File(filePath));
	    ZipInputStream zin = new ZipInputStream(fis);
	    ZipEntry ze = null;
	    	
	    File file = new File(filePath);
	    long fileSize = file.length();
	    long increment = 0;
	    int elementsCount = 0;
	            
	    while ((ze = zin.getNextEntry()) != null) {
	    	// getSize is -1 when the entry header does not carry the size, which lowers the
	    	// running total.
	    	increment += (int) ze.getSize();
	        // Entries whose names end in '.' are neither written nor skipped.
	        if (ze.getName().charAt(ze.getName().length() - 1) == '.') {	 	
	        } else if(ze.isDirectory()) {
	        	System.err.println("Extracting directory: " +ze.getName());
	            (new File(ze.getName())).mkdir();
	            continue;
	        } else { 
	        	//before each file extraction create the directory path of the tile
	            String tileFileName = Environment.getExternalStorageDirectory().getPath() + "/osmdroid/tiles/" + ze.getName();
	            // Entries resolving outside the tiles folder are skipped without counting for
	            // progress.
	            if (!isInsideDirectory(new File(Environment.getExternalStorageDirectory().getPath() + "/osmdroid/tiles/"), new File(tileFileName))) {
	            	Log.d( "torriza", "Skipping entry outside target folder: " + ze.getName());
	            	continue;
	            }
	            new File( new File(tileFileName).getParent()).mkdirs();
	            copyInputStream(zin, new BufferedOutputStream(new FileOutputStream(tileFileName)));
	        }
	        
	        if (elementsCount % 100 == 0) {
	        	DownloadThread.loadUrlOnUiThread(webView, "javascript:webApp.regionApp.getTopView().updateProgress("+increment+", "+fileSize+" );");
	        }
	        elementsCount++;
	    }
	    	
	    fis.close();
	    zin.close();
	    new File(filePath).delete();
	    // createNewFile returns false if the marker already exists; the result is only logged.
	    boolean ret = new File( filePath.substring(0, filePath.length()-4) ).createNewFile();
	    Log.d( "torriza", "createNewFile: " + ret);
	 }catch(IOException e){
		 e.printStackTrace();
	 } 
        
  }
}
