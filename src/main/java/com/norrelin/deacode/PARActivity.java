package com.norrelin.deacode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import it.norrelin.arcodesdk.ARCodeSDKActivity;

/**
 * The launcher: the SDK's scan screen with the app's header and tab bar. It hands the SDK to
 * the application and opens info, collection and downloads.
 */
public class PARActivity extends ARCodeSDKActivity {

	private static final int SHOW_COLLECTION = 6665;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// the web app's view goes back behind the AR area, as DroidGap put it behind the SDK's layout
		((ViewGroup) findViewById(R.id.container)).addView(appView, 0);

		((ARCodeApplication) getApplication()).setSDK(getSDK());

		findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PARActivity.this, PARInfoActivity.class));
			}
		});
		findViewById(R.id.btn_collection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the collection closes with MANUAL_DOWNLOAD when a download starts from it
				startActivityForResult(new Intent(PARActivity.this, PARCollectionActivity.class), SHOW_COLLECTION);
			}
		});
		findViewById(R.id.btn_downloads).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PARActivity.this, ARDownloadsActivity.class));
			}
		});
		findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSDK().searchNow();
			}
		});
	}
}
