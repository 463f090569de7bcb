/*
 * Runs a background check that fetches a version string from a URL and compares it with the app's
 * current version. run() reads the whole response body, concatenates its lines into one version
 * string, and compares it with currentVersion through compareVersionNumbers. Only when the
 * server's version is strictly newer does it ask the activity to show its new-version alert. Any
 * failure, whether network, I/O or a non-numeric version part, is caught and logged, so nothing is
 * shown to the user.
 */
package de.torriza.mtk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class implements the app-version request code in a separate
 * thread.
 */
public class AppVersionRequestThread extends Thread {

      /**
       * Address of the plain-text version resource; it is read once per run().
       */
      private String urlStr = "";
      
      private String currentVersion = "";
      
      /**
       * Used only to trigger the new-version alert once a newer version is found.
       */
      private TorrizaMainActivity activity = null; // Activity reference (necessary to control UI elements)

      public AppVersionRequestThread(TorrizaMainActivity activity, String currVersion, String url) {
    	  this.currentVersion = currVersion;
    	  this.urlStr = url;
	      this.activity = activity;
      }
      
      
      /**
       * 	@return 	-1: versionNumber1 < versionNumber2, 0: versionNumber1 == versionNumber2,
       * 				1: versionNumber1 > versionNumber2 (i.e. versionNumber1 is newer than versionNumber2)
       */
      public int compareVersionNumbers(String versionNumber1, String versionNumber2) {
      	  // split takes a regular expression, so the dot is escaped to split on literal dots, e.g.
      	  // "1.24.2" becomes ["1","24","2"].
      	  String[]	vals1 = versionNumber1.split("\\.");
      	  String[]	vals2 = versionNumber2.split("\\.");
      	  int i=0;
      	  // set index to first non-equal ordinal or length of shortest version string
      	  while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
      	    i++;
      	  }
      	  // compare first non-equal ordinal number
      	  if (i < vals1.length && i < vals2.length) {
      	    // Parts are compared as integers, not strings. For "1.10" against "1.9" the loop stops
      	    // at index 1, and 10 vs 9 gives 1. A part that is not a number throws
      	    // NumberFormatException, which run() catches.
      	    int diff = new Integer(vals1[i]).compareTo(new Integer(vals2[i]));
      	    return diff<0 ? -1 : diff==0 ? 0 : 1;
      	  }
      	  // the strings are equal or one string is a substring of the other
      	  // e.g. "1.24.2" > "1.24" 
      	  return (vals1.length < vals2.length) ? -1 : (vals1.length == vals2.length) ? 0 : 1;
      	}
      
      public void run () {
          try {
            URL url = new URL(urlStr);
            URLConnection ucon = url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
            String inputLine;
            String version = "";

            try {
                // Lines are joined without separators, so a trailing newline in the response does
                // not end up in the version string.
                while ((inputLine = in.readLine()) != null) {
                    version += inputLine;
                }
            } finally {
                in.close();
            }
            Log.d("torriza", "App version: " + version + "(versus " + currentVersion + ": " + compareVersionNumbers(version, currentVersion) + ")");

            // A result of 1 means the fetched version is newer than the installed one; equal or
            // older versions show nothing.
            if (compareVersionNumbers(version, currentVersion) == 1) {
            	activity.showNewVersionAvailableAlert();
            }

          } catch (Exception e) {
              // Catches every exception, including NumberFormatException from
              // compareVersionNumbers, so the thread ends quietly.
              Log.d("torriza", "Error: " + e);
          }                  

      }
      
}
