/*
 * Hosts the list of available campaigns: it opens a window without a title on the collection
 * layout and puts a new PARCollectionFragment into collection_frame.
 */
package com.norrelin.deacode;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

/**
 * Contiene la lista delle campaign disponibili (PARCollectionFragment).
 */
public class PARCollectionActivity extends FragmentActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_collection);

		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.collection_frame, new PARCollectionFragment());
		t.commit();
	}
}
