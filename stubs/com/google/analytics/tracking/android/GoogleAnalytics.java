// Stand-in for Google Analytics v2 for Android (not served by a registry): an analytics service,
// not rebuilt; it hands out one tracker that keeps the screen views it is sent.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final Tracker defaultTracker = new Tracker();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker getDefaultTracker() {
		return defaultTracker;
	}
}
