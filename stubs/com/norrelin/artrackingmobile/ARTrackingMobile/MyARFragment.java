// Stand-in for the AR tracking engine's fragment (camera, image and code recognition,
// renderer): it shows a plain ARView, keeps what the SDK tells it and reports to its delegate
// when its view exists and its tracker is ready.
package com.norrelin.artrackingmobile.ARTrackingMobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In this stub each engine call below only stores its arguments or counts calls in public fields
 * for tests to read. No tracking, search or rendering is done.
 */
public class MyARFragment extends Fragment implements MyARInterface {

	private ARTrackingMobileDelegate delegate = null;
	private ARView arView = null;

	public boolean targetSearchEnabled = false;
	public boolean codesSearchEnabled = false;
	public boolean cloudSearchEnabled = false;
	public boolean paused = false;
	public int searchCommits = 0;
	public int optionsRefreshes = 0;
	public JSONObject options = null;
	public JSONArray results = null;
	public String[] lastOperation = null;
	public JSONObject lastOperationParams = null;
	public final Map<String, JSONObject> targets = new LinkedHashMap<String, JSONObject>();
	public final Map<String, String> targetPaths = new LinkedHashMap<String, String>();

	public void setARTrackingMobileDelegate(ARTrackingMobileDelegate delegate) {
		this.delegate = delegate;
	}

	public ARView getARView() {
		return arView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		arView = new ARView(getActivity(), this);
		return arView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (delegate != null)
			delegate.mainViewDidLoad(this);
		// the stand-in tracker is ready once the view has been laid out
		arView.post(new Runnable() {
			@Override
			public void run() {
				if (delegate != null)
					delegate.finishedInit();
			}
		});
	}

	void notifyEvent(AREventType type, JSONObject data) {
		if (delegate != null)
			delegate.notifyAREventWithData(type, data);
	}

	public void pauseAR() {
		paused = true;
	}

	public void resumeAR() {
		paused = false;
	}

	@Override
	public void setTargetSearchEnabled(boolean enabled) {
		targetSearchEnabled = enabled;
	}

	@Override
	public void setCodesSearchEnabled(boolean enabled) {
		codesSearchEnabled = enabled;
	}

	@Override
	public void setCloudSearchEnabled(boolean enabled) {
		cloudSearchEnabled = enabled;
	}

	@Override
	public void executeOperationOnQueryWithParamsForCampaignId(String opName, String query, JSONObject params, String campaignId) {
		lastOperation = new String[] { opName, query, campaignId };
		lastOperationParams = params;
	}

	@Override
	public void commitSearch() {
		searchCommits++;
	}

	@Override
	public void actualizeResults(JSONArray results) {
		this.results = results;
	}

	@Override
	public void setOptions(JSONObject options) {
		this.options = options;
	}

	@Override
	public void refreshOptions() {
		optionsRefreshes++;
	}

	@Override
	public void addTargetNameAtPathWithTargetSettings(String targetName, String path, JSONObject settings) {
		targets.put(targetName, settings);
		targetPaths.put(targetName, path);
	}
}
