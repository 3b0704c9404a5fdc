/*
 * Locks the activity's screen orientation from the first argument: 90 requests landscape and 0
 * requests portrait. A missing or non-integer argument returns JSON_EXCEPTION.
 */
package com.norrelin.pgplugins;

import android.content.pm.ActivityInfo;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Orientation is an phonegap core extension
 * for orientation toggling
 * 
 */

public class Orientation extends Plugin {
	
	public Orientation() {
		
	}

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult					result;
		
		try {
 
			final int o = args.getInt(0);
			// Any other value, such as 180, leaves the orientation unchanged yet still returns OK.
			if (o == 90) {
				ctx.setRequestedOrientation(
	                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (o == 0) {
				ctx.setRequestedOrientation(
	                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
			result = new PluginResult(PluginResult.Status.OK);
			
		} catch (JSONException e) {
			System.out.println("Orientation: JSONException: " + e);
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		
		return result;
	}
}
