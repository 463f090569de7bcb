/*
 * Downloads a region file on a worker thread into storage/<regionId>/ under the app's external
 * files folder. Before streaming, it checks that free space covers twice the content length plus
 * 50 MB, and shows an alert and stops otherwise. While streaming, it posts progress to the page's
 * JavaScript, then unpacks the zip into the same region folder with ZipFile, reporting progress by
 * entry count. A fully extracted "update.zip_tmp" is replaced by an empty marker file without the
 * "_tmp" suffix. Both extraction and run() end by telling the page to change its file paths. The
 * static loadUrlOnUiThread is also used by DownloadMapThread and TorrizaDownloader to reach the
 * web view from worker threads.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadThread extends Thread {

      /**
       * The activity supplies the files folder, the low-space alert and runOnUiThread for web view
       * calls.
       */
      private TorrizaMainActivity mContext = null;

      private WebView mWebView = null;
      
      private String urlStr = "";
      private int mRegionId = 0;
      /**
       * Region folder ending in a separator, e.g. ".../storage/7/", so entry names and file names
       * can be appended directly.
       */
      private String contentPath = "";
      
      public DownloadThread(String url, TorrizaMainActivity context, WebView webView, int regionId) {
	      urlStr = url;
	      mContext = context;
	      mWebView = webView;
	      mRegionId = regionId;
	      contentPath = mContext.getExternalFilesDir("storage") + File.separator + 
	    			mRegionId + 
	    			File.separator;
      }

      public void run() {

    	    System.out.printf("Downloading file: %s\n", urlStr);
    	    String fileName = urlStr.substring(urlStr.lastIndexOf('/')+1, urlStr.length());
    	    fileName = fileName.replaceAll("\\?", "_");
    	    fileName = fileName.replaceAll("&", "_");
    	    fileName = fileName.replaceAll("=", "_");
    	    fileName = fileName.replaceAll(".php", "_");
    	    fileName = fileName.replaceAll("route.kml", "r");
    	    fileName = fileName.replaceAll("_out_", "");
    	    fileName = fileName.replaceAll("_routeid_", "_");
    	    fileName = fileName.replaceAll("_cid_", "_");
    	    // Any update archive URL is stored under one fixed name, which extractUpdateArchive
    	    // later recognises by its ending.
    	    if (fileName.contains("updatearchive_")) {
    	    	fileName = "update.zip_tmp";
    	    }

              // Nothing is downloaded only when the URL contains both names and the target file
              // already exists; the page is still told to change paths.
              if (urlStr.contains("Vinschgau")
                    && urlStr.contains("Toscana")
                    && new File(contentPath + fileName).exists()) {
            }else {
              try {
                  if (urlStr.contains("/js/"))
                      fileName = "js" + File.separator + fileName;
                  File file =  new File(contentPath +  fileName);
                  // A stale file is removed first, and the parent folders, including "js" for
                  // script URLs, are created before writing.
                  if (file.exists()) file.delete();
                  new File(file.getParent()).mkdirs();

                  URL url = new URL(urlStr);
                  Log.d("torriza", "download url:" + url);
                  Log.d("torriza", "downloaded file name:" + fileName);
                  URLConnection ucon = url.openConnection();
                  int contentLength = ucon.getContentLength();
                  // Free space is measured on the external storage root. Available blocks times
                  // block size is computed in double to avoid int overflow.
                  StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                  double sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();

                  // Prepares a Looper for this worker thread so code that needs one, such as the
                  // alert below, can run here. Each DownloadThread runs once, so prepare is called
                  // at most once on its thread.
                  Looper.prepare();

                  // twice the download size plus 50 MB must be free
                  double size = contentLength * 2.0 + 52428800;
                  if( size > sdAvailSize ) {
                      mContext.showAlertDialog(
                              "Freier Speicher: " +
                                      (int)(sdAvailSize / 1024.0 / 1024.0) +
                                      " MB\nUnsere App benötigt " +
                                      (int)(size / 1024.0 / 1024.0) +
                                      " MB. Bitte stellen Sie ausreichend Speicherplatz zur Verfügung.");
                      // Returning here leaves run() entirely, so the final path change below is
                      // not posted either.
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
                      loadUrlOnUiThread(mWebView, "javascript:viewSync_updateProgressBar(" + bytesSum +","+contentLength+");");
                    }

                  out.close();
                  bis.close();

                  long fileSize = file.length();
                  Log.d("torriza", "File size: " + fileSize);
                  Log.d("torriza", "File Path: " + file.getAbsolutePath());

                  // Uses the same path the file was written to, including a "js" prefix when
                  // present.
                  extractUpdateArchive(contentPath+fileName);
              } catch (IOException e) {
                  Log.d("torriza", "Error: " + e);
              }
          }
        
    		mContext.runOnUiThread(new Runnable() {
    			  @Override
    			  public void run() {
    				  mWebView.loadUrl("javascript:mtkChangeFilePaths('file://" + contentPath + "', null);");
    			  }
    			});
    }
      
      /**
       * Closes both streams, since each ZipFile entry gets its own input stream.
       */
      public static final void copyInputStream(InputStream in, OutputStream out)
              throws IOException
  {
          byte[] buffer = new byte[100000];
          int len;

          while((len = in.read(buffer)) >= 0)
              out.write(buffer, 0, len);

          in.close();
          out.close();
  }
      
  /** Hands a web view call from a worker thread to the web view's UI thread. */
  static void loadUrlOnUiThread(final WebView webView, final String url) {
          // post queues the call on the web view's thread and returns at once, so successive
          // progress updates run in the order they were posted.
          webView.post(new Runnable() {
              @Override
              public void run() {
                  webView.loadUrl(url);
              }
          });
  }

  /**
   * Resolves ".." and symlinks before comparing. The trailing separator keeps a sibling folder
   * with the same prefix from counting as inside.
   */
  private static boolean isInsideDirectory(File base, File target) throws IOException {
          String basePath = base.getCanonicalPath();
          String targetPath = target.getCanonicalPath();
          return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
  }

  /**
   * ZipFile reads the archive's directory first, so the total entry count is known up front and
   * progress is reported as entries processed out of that count.
   */
  public void extractUpdateArchive(final String filePath) {
        boolean extracted = false;
        try
        {
            ZipFile zipFile = new ZipFile(filePath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
        
            int elementsCount = zipFile.size();
            int elementsProcessed = 0;
            
            while(entries.hasMoreElements()) {
              
        	      final ZipEntry ze = entries.nextElement();

                // Entries whose names end in '.' are neither written nor skipped; they still count
                // for progress.
                if (ze.getName().charAt(ze.getName().length() - 1) == '.') {	 	
                } else if(ze.isDirectory()) {
                     System.err.println("Extracting directory: " + ze.getName());
                     (new File(ze.getName())).mkdir();
                     continue;
                } else { 
                    Log.d("torriza", "Extracting " + contentPath + ze.getName());

                	File updateFile = new File( contentPath + ze.getName() );
                	// An entry such as "../x" resolves outside the region folder and is skipped
                	// without counting for progress.
                	if (!isInsideDirectory(new File(contentPath), updateFile)) {
                		Log.d("torriza", "Skipping entry outside target folder: " + ze.getName());
                		continue;
                	}
                	updateFile.getParentFile().mkdirs();
                	// Existing files are deleted before writing, so each one is fully replaced by
                	// the archive's version.
                	if(updateFile.exists()) {
                		updateFile.delete();
                	}
                	
                    copyInputStream(
                    		zipFile.getInputStream(ze),
                    		new BufferedOutputStream( new FileOutputStream(contentPath + ze.getName()) ));
                }
                
                // Reports on entries 0, 10, 20 and so on; elemProcessed is a final copy that the
                // Runnable can capture.
                if ( elementsProcessed % 10 == 0) {
                	final int elemProcessed = elementsProcessed;
                	mContext.runOnUiThread(new Runnable() {
      				  @Override
      				  public void run() {
				mWebView.loadUrl("javascript:viewSync_updateProgressBarInPercent("+ elemProcessed+", "+elementsCount+" );");
      				  }
                	});
                }
                elementsProcessed++;
            }
                
            zipFile.close();
            // Set only when every entry was handled without an IOException.
            extracted = true;
          }catch(IOException e){
           e.printStackTrace();
        } 

	// only a fully extracted update archive is marked as done
	if(extracted && filePath.endsWith("update.zip_tmp")) {
		File updateFile = new File(filePath);
		updateFile.delete();

		// Drops the last four characters, "_tmp", so ".../update.zip_tmp" leaves an empty
		// ".../update.zip". Deleting first makes createNewFile produce a fresh empty file.
		File markerFile = new File( filePath.substring(0,filePath.length()-4) ); 
		try {
			markerFile.delete();
			markerFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
       
        mContext. runOnUiThread(new Runnable() {
			  @Override
			  public void run() {   		
		        mWebView.loadUrl("javascript:mtkChangeFilePaths('../" + mRegionId + "', null );");
			  }
        	});
  }
}
