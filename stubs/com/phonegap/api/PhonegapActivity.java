// Stand-in for PhoneGap 1.x (com.phonegap.api.PhonegapActivity), which is not served by any
// registry: the activity type that plugins receive in setContext.
package com.phonegap.api;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

public abstract class PhonegapActivity extends FragmentActivity {

	/** Starts an activity whose result goes to the given plugin's onActivityResult. */
	public abstract void startActivityForResult(Plugin command, Intent intent, int requestCode);
}
