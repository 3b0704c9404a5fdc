// Stand-in for PhoneGap 1.x's Notification plugin (alerts, beeps, vibration): nothing of it is
// called natively; it does none of them and answers every action INVALID_ACTION.
package com.phonegap;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.json.JSONArray;

public class Notification extends Plugin {

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		return new PluginResult(PluginResult.Status.INVALID_ACTION);
	}
}
