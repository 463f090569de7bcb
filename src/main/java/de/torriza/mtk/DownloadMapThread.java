/*
 * Downloads a map archive on a worker thread into the app's external "storage" folder under a file
 * name derived from the URL. While streaming, it posts byte-progress updates to the web view's
 * JavaScript through DownloadThread.loadUrlOnUiThread. It then unpacks the zip into an osmdroid
 * tiles folder under external storage, reporting progress every 100 entries, and hides the
 * progress view. Last, it tells the page to switch its file paths to the storage folder. The
 * download and unpack steps always run in this order within run(), and extraction happens only if
 * the download did not throw.
 */
package de.torriza.mtk;

import android.content.Context;
import android.os.Environment;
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

public class DownloadMapThread extends Thread {

      private Context mContext = null;
      private WebView mWebView = null;
      
      private String urlStr = "";
      
      public DownloadMapThread(String url, Context context, WebView webView) {
	      urlStr = url;
	      mContext = context;
	      mWebView = webView;
      }

      public void run() {

    	    System.out.printf("Downloading file: %s\n", urlStr);
    	    // Keeps only the part after the last '/'. replaceAll takes regular expressions, which
    	    // is why '?' is escaped. Example: "getmap.php?cid=3" becomes "getmap.php_cid_3", then
    	    // "getmap__cid_3" after ".php", then "getmap__3" after "_cid_".
    	    String fileName = urlStr.substring(urlStr.lastIndexOf('/')+1, urlStr.length());
    	    fileName = fileName.replaceAll("\\?", "_");
    	    fileName = fileName.replaceAll("&", "_");
    	    fileName = fileName.replaceAll("=", "_");
    	    fileName = fileName.replaceAll(".php", "_");
    	    fileName = fileName.replaceAll("route.kml", "r");
    	    fileName = fileName.replaceAll("_out_", "");
    	    fileName = fileName.replaceAll("_routeid_", "_");
    	    fileName = fileName.replaceAll("_cid_", "_");

          try {
        	  // URLs containing "/js/" are stored in a "js" subfolder of the storage folder.
        	  if (urlStr.contains("/js/"))
        		  fileName = "js" + File.separator + fileName;
        	  File file =  new File(mContext.getExternalFilesDir("storage") + File.separator + fileName);
        	  // Any earlier copy is removed so the new bytes are not mixed with old content, and
        	  // the parent folders are created before the FileOutputStream opens.
        	  if (file.exists()) file.delete();
      		new File(file.getParent()).mkdirs();
      		
            URL url = new URL(urlStr);
            Log.d("torriza", "download url:" + url);
            Log.d("torriza", "downloaded file name:" + fileName);
            URLConnection ucon = url.openConnection();
            // getContentLength returns -1 when the server sends no length; that value is passed
            // unchanged to the progress bar as the total.
            int contentLength = ucon.getContentLength();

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
                
                // One progress call is posted per chunk read, with bytes so far and the total
                // length, e.g. (100000, 2500000) after the first full buffer.
                DownloadThread.loadUrlOnUiThread(mWebView, "javascript:viewSync_updateProgressBar(" + bytesSum +","+contentLength+");");
            }

            out.close();
            bis.close();
            
            long fileSize = file.length();
            Log.d("torriza", "File size: " + fileSize);
            Log.d("torriza", "File Path: " + file.getAbsolutePath());
            
            // Only reached when the whole download succeeded; an IOException above skips
            // extraction but still reaches the final path switch.
            extractMapArchive(file.getAbsolutePath());
          } catch (IOException e) {
            Log.d("torriza", "Error: " + e);
          }
        
        DownloadThread.loadUrlOnUiThread(mWebView, "javascript:mtkChangeFilePaths('file://" + mContext.getExternalFilesDir("storage") + "/', null);");
              
    }
      
      /**
       * Copies until read reports end of input. For a ZipInputStream that is the end of the
       * current entry, so the loop stops at the entry boundary. Only the output is closed, which
       * leaves the zip stream open for the next entry.
       */
      public static final void copyInputStream(InputStream in, OutputStream out)
              throws IOException
  {
          byte[] buffer = new byte[100000];
          int len;

          while((len = in.read(buffer)) >= 0)
              out.write(buffer, 0, len);

          out.close();
  }
      
  /**
   * Canonical paths resolve ".." and symlinks. For base ".../tiles", an entry "../x" resolves
   * outside it and returns false. The added separator keeps a sibling such as ".../tilesX" from
   * matching.
   */
  private static boolean isInsideDirectory(File base, File target) throws IOException {
          String basePath = base.getCanonicalPath();
          String targetPath = target.getCanonicalPath();
          return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
  }

  /**
   * Extracts file entries into the osmdroid tiles folder. Names ending in '.' are written nowhere,
   * and directory entries are only passed to mkdir, because each file creates its own parent
   * folders.
   */
  public void extractMapArchive(String filePath) {
        try
        {
        	FileInputStream fis = new FileInputStream(new File(filePath));
            ZipInputStream zin = new ZipInputStream(fis);
            ZipEntry ze = null;
        
            File file = new File(filePath);
            long fileSize = file.length();
            long increment = 0;
            int elementsCount = 0;
            
          while ((ze = zin.getNextEntry()) != null) {
              
        			// getSize is -1 for entries whose size is not known when the entry header is
        			// read, so the running total can also decrease.
        			increment += (int) ze.getSize();

                if (ze.getName().charAt(ze.getName().length() - 1) == '.') {	 	
                } else if(ze.isDirectory())
                {
                     System.err.println("Extracting directory: " +ze.getName());
                     (new File(ze.getName())).mkdir();
                     continue;
                }
                else
                { 
                	//before each file extraction create the directory path of the tile
                    String tileFileName = Environment.getExternalStorageDirectory().getPath() + "/osmdroid/tiles/" + ze.getName();
                    // Entries that would resolve outside the tiles folder are skipped and are not
                    // counted for progress.
                    if (!isInsideDirectory(new File(Environment.getExternalStorageDirectory().getPath() + "/osmdroid/tiles/"), new File(tileFileName))) {
                        Log.d("torriza", "Skipping entry outside target folder: " + ze.getName());
                        continue;
                    }
                    
                	File tileFile = new File(tileFileName);
                	File parent = new File(tileFile.getParent());
                	parent.mkdirs();
                	
                	// Each tile is written through a fresh buffered stream that copyInputStream
                	// closes.
                	copyInputStream(zin, new BufferedOutputStream(new FileOutputStream(tileFileName)));
                }
                
                // Since elementsCount starts at 0, the first entry reports and then every 100th
                // one does. Entries skipped with continue are not counted.
                if (elementsCount % 100 == 0) {
                	DownloadThread.loadUrlOnUiThread(mWebView, "javascript:viewSync_updateProgressBarInPercent("+increment+", "+fileSize+" );");
                }
                elementsCount++;
                
            }
                
            fis.close();
            zin.close();
          }catch(IOException e){
           e.printStackTrace();
      } 
        
        // Always runs, after success or after an IOException, so the progress view is hidden
        // either way.
        DownloadThread.loadUrlOnUiThread(mWebView, "javascript:viewSync_hide();");
  }


}
