// Stand-in for PhoneGap 1.x (com.phonegap.DroidGap): an activity that shows a web app in a
// WebView and gives it the native plugins of res/xml/plugins.xml.
package com.phonegap;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.phonegap.api.PhonegapActivity;
import com.phonegap.api.Plugin;
import com.phonegap.api.PluginManager;

public class DroidGap extends PhonegapActivity {

	public WebView appView;
	public PluginManager pluginManager;
	private Plugin activityResultCallback = null;

	/** The default client of the web view; PhoneGap's own URL handling is not needed here. */
	public class GapViewClient extends WebViewClient {
		public GapViewClient(DroidGap ctx) {
		}
	}

	/**
	 * Makes the web view and the plugin manager. The web view goes behind the content that the
	 * activity has already set, so that content is kept.
	 */
	public void init() {
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		content.addView(appView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setWebViewClient(appView, new GapViewClient(this));
		pluginManager = new PluginManager(appView, this);
	}

	public void loadUrl(String url) {
		if (appView == null)
			init();
		appView.loadUrl(url);
	}

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	public void setWebViewClient(WebView appView, WebViewClient client) {
		appView.setWebViewClient(client);
	}

	@Override
	public void startActivityForResult(Plugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Plugin callback = activityResultCallback;
		if (callback != null) {
			activityResultCallback = null;
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
