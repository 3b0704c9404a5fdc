// Stand-in for PhoneGap 1.x's Notification plugin (alerts, beeps, vibration): nothing of it is
// called natively; the page's calls are answered OK.
package com.phonegap;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.json.JSONArray;

public class Notification extends Plugin {

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		return new PluginResult(PluginResult.Status.OK);
	}
}
