// Stand-in for the AR tracking engine: the calls that the SDK makes into the engine.
package com.norrelin.artrackingmobile.ARTrackingMobile;

import org.json.JSONArray;
import org.json.JSONObject;

public interface MyARInterface {
	public void setTargetSearchEnabled(boolean enabled);
	public void setCodesSearchEnabled(boolean enabled);
	public void setCloudSearchEnabled(boolean enabled);
	public void executeOperationOnQueryWithParamsForCampaignId(String opName, String query, JSONObject params, String campaignId);
	public void commitSearch();
	public void actualizeResults(JSONArray results);
	public void setOptions(JSONObject options);
	public void refreshOptions();
	public void addTargetNameAtPathWithTargetSettings(String targetName, String path, JSONObject settings);
}
