package com.norrelin.pgplugins;

import android.webkit.WebView;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * LocalizedMessage is an phonegap core extension
 * to get from native glue some appstrings
 * 
 *
 */

public class LocalizedMessage extends Plugin {

	private static volatile String			localizedMessageFromJS;
	private static volatile Thread			currentThread;

	public static WebView	mAppView = null;
	
	public LocalizedMessage() {
		
	}


	
	public static String localizedMessage(String message){
		
		localizedMessageFromJS = null;
		currentThread = Thread.currentThread();
		// escape the message so it stays inside the JS string literal
		String safeMessage = message == null ? null : message.replace("\\", "\\\\").replace("'", "\\'");
		mAppView.loadUrl("javascript:PhoneGap.exec(function () {}, function () {}, 'LocalizedMessage', '', [ SCore.global.localizedMessage('" + 
				safeMessage +
				"', null, true) ]);");
		
		// block until the JS side hands the message back through execute(), 10 s at most (then null)
		long end = System.currentTimeMillis() + 10000;
		synchronized (currentThread) {
			while (localizedMessageFromJS == null && System.currentTimeMillis() < end) {
				try {
					currentThread.wait(100);
				} catch (InterruptedException e) {
					System.out.println("LocalizedMessage: InterruptedException: " + e);
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
    	return localizedMessageFromJS;
	}
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult					result;
		
		try {
			localizedMessageFromJS = args.getString(0);

			synchronized (currentThread) {
				currentThread.notify();
			}
			
			result = new PluginResult(PluginResult.Status.OK);
			
		} catch (JSONException e) {
			System.out.println("LocalizedMessage: JSONException: " + e);
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		
		return result;
	}
}
