// Stand-in for PhoneGap's ChildBrowser plugin: only its type is used.
package com.phonegap.plugins.childBrowser;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.json.JSONArray;

public class ChildBrowser extends Plugin {

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		return new PluginResult(PluginResult.Status.INVALID_ACTION);
	}
}
