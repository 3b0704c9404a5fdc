// Stand-in for PhoneGap 1.x (com.phonegap.api.PluginResult): a plugin's answer, turned into the
// JavaScript call that hands it to the page's callback.
package com.phonegap.api;

import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
		MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	/**
	 * This stub takes only String or JSONObject messages, while PhoneGap's PluginResult also has
	 * constructors for arrays, numbers and booleans.
	 */
	public PluginResult(Status status) {
		this(status, "");
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.message = message.toString();
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getJSONString() {
		return "{status:" + status.ordinal() + ",message:" + message + ",keepCallback:" + keepCallback + "}";
	}

	public String toSuccessCallbackString(String callbackId) {
		return "PhoneGap.callbackSuccess('" + callbackId + "', " + getJSONString() + ");";
	}
}
