// Stand-in for PhoneGap 1.x (com.phonegap.api.Plugin): the base class of the native plugins
// that the page reaches through PluginManager.exec.
package com.phonegap.api;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;

public abstract class Plugin {

	public PhonegapActivity ctx;
	public WebView webView;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void setContext(PhonegapActivity ctx) {
		this.ctx = ctx;
	}

	public void setView(WebView webView) {
		this.webView = webView;
	}

	/** Runs the statement in the page. */
	public void sendJavascript(String statement) {
		webView.loadUrl("javascript:" + statement);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
