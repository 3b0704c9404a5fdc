/*
 * Holds the SDK instance for the whole application; it stays null until setSDK is called.
 */
package com.norrelin.deacode;

import android.app.Application;

import it.norrelin.arcodesdk.ARCodeSDK;

public class ARCodeApplication extends Application {
	private ARCodeSDK _sdk = null;
	
	public void setSDK(ARCodeSDK sdk) {
		_sdk = sdk;
	}
	
	public ARCodeSDK getSDK() {
		return _sdk;
	}
}
