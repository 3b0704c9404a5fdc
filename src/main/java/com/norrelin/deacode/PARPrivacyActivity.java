/*
 * Shows the privacy page in a WebView with a back button that closes the activity. The page is
 * loaded in onResume, so it is fetched again each time the screen comes back to the front.
 */
package com.norrelin.deacode;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.analytics.tracking.android.GoogleAnalytics;

public class PARPrivacyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_privacy);
		
		GoogleAnalytics.getInstance(this).getDefaultTracker().sendView("Privacy View");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.parprivacy, menu);
		return true;
	}

	@Override	
	protected void onResume() {	
		super.onResume();		
				
		View bBack = findViewById(R.id.btn_privacy_back);			
		
		bBack.setOnClickListener(new View.OnClickListener() {			
			@Override			
			public void onClick(View arg0) {				
				finish();			
			}		
		});
		
		WebView wv = (WebView) findViewById(R.id.privacy_webview);
		
		// Skips the cache, so every load goes to the network.
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setBuiltInZoomControls(true);
		// With the wide viewport below, the page starts zoomed out to fit the screen width.
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		wv.loadUrl("http://assets.example/privacy/privacy.html");

	}

}
