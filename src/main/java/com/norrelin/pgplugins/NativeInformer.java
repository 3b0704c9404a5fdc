package com.norrelin.pgplugins;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * NativeInformer is an phonegap core extension
 * that lets JS inform native code about events.
 * 
 * JS calls the 'informNative' action with { 'info': name };
 * native callbacks registered for that name with registerCB are run then,
 * or at once if the event has already happened.
 */

public class NativeInformer extends Plugin {

	private class CBEntry {
		public boolean happened = false;
		public LinkedList<Runnable> CB = new LinkedList <Runnable>();
	}
	
	Map<String, CBEntry> registeredCB = new HashMap<String, CBEntry>();
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
			
			if (action.equals("informNative")) {
				try {
					String info = args.getJSONObject(0).getString("info");
					CBEntry entry = this.entryForInfo(info);
					entry.happened = true;
					
					for(Runnable cb : new LinkedList<Runnable>(entry.CB)) { // a callback may register another
						cb.run();
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
				}
			}
		
		
	    return new PluginResult(PluginResult.Status.OK, "");
	}
	
	private CBEntry entryForInfo(String info) {
		CBEntry entry;
		
		if (registeredCB.containsKey(info)) {
			entry = registeredCB.get(info); 
		}
		else {
			entry = new CBEntry();
			registeredCB.put(info, entry);
		}
		return entry;
	}
	
	public void registerCB(Runnable cb, String info) {
		CBEntry entry = this.entryForInfo(info);
		entry.CB.add(cb);
		
		if(entry.happened == true) cb.run();
	}

}
