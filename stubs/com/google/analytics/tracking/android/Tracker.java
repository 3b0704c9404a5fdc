// Stand-in for Google Analytics v2's Tracker: keeps the screen views instead of sending them.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

	public final List<String> sentViews = new ArrayList<String>();

	public void sendView(String appScreen) {
		sentViews.add(appScreen);
	}
}
