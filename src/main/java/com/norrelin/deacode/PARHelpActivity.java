/*
 * Shows the help layout in a window without a title, reports a "Help View" screen to the default
 * analytics tracker on each creation, and closes when its back button is tapped.
 */
package com.norrelin.deacode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.analytics.tracking.android.GoogleAnalytics;

/**
 * Shows the help text with a back button.
 */
public class PARHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);

		GoogleAnalytics.getInstance(this).getDefaultTracker().sendView("Help View");

		findViewById(R.id.btn_help_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
