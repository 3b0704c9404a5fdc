// Stand-in for the AR tracking engine: what the engine tells the object that hosts it.
package com.norrelin.artrackingmobile.ARTrackingMobile;

import org.json.JSONObject;

public interface ARTrackingMobileDelegate {
	public void mainViewDidLoad(MyARActivity activity);
	public void mainViewDidLoad(MyARFragment fragment);
	public void notifyAREventWithContentId(AREventType type, String contentId);
	public void notifyAREventWithData(AREventType type, JSONObject data);
	public void controllerFinished();
	public void finishedInit();
}
