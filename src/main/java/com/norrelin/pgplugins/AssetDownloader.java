/*
 * Reads a text file bundled in the app's assets under the www folder, named by the first argument,
 * and returns its whole content as the OK result message; the action name is not examined. A
 * missing argument yields JSON_EXCEPTION, and a missing or unreadable asset yields IO_EXCEPTION.
 */
package com.norrelin.pgplugins;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * AssetDownloader is an phonegap core extension
 * to download assets from the bundle path
 * 
 */

public class AssetDownloader extends Plugin {
	
	public AssetDownloader() {
		
	}

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult					result;
		
		try {
			String URL = args.getString(0);

			// The path is relative to www, so "css/a.css" opens assets/www/css/a.css.
			InputStream is = ctx.getAssets().open("www/" + URL);
			InputStreamReader is2 = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(is2);
			char[] temp = new char[1024];
			String ret = "";
			try {
				while (true) {
				   int n = br.read(temp); // characters as they are, line breaks included
				   if (n > 0) ret += new String(temp, 0, n);
				   else break;
				}
			}
			finally {
				// Closing the reader also closes the asset stream beneath it, even when reading
				// fails.
				is2.close();
			}
			
			result = new PluginResult(PluginResult.Status.OK, ret);
			
		} catch (JSONException e) {
			System.out.println("AssetDownloader: JSONException: " + e);
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		catch (IOException e) {
			System.out.println("AssetDownloader: IOException: " + e);
			result = new PluginResult(PluginResult.Status.IO_EXCEPTION);
		}
		
		return result;
	}
}
