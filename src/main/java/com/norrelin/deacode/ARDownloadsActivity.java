/*
 * Shows the downloads screen in a window with no title bar. In onCreate, a new downloads fragment
 * is placed into the layout frame through one committed transaction.
 */
package com.norrelin.deacode;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.google.analytics.tracking.android.GoogleAnalytics;

public class ARDownloadsActivity extends FragmentActivity {
	private ARDownloadsFragment mFrag;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_ardownloads);
		
		// creo un transaction manager
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		// creo un nuovo fragment
		mFrag = new ARDownloadsFragment();
		
		// aggiungo il fragment nel contenitore
		t.replace(R.id.downloads_frame, mFrag);
		
		// committo la transaction
		t.commit();
		
		GoogleAnalytics.getInstance(this).getDefaultTracker();
	}
}
