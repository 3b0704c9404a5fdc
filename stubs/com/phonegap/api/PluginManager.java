// Stand-in for PhoneGap 1.x (com.phonegap.api.PluginManager): holds the plugins of an activity
// and runs the calls that the page's JavaScript bridge makes (exec).
package com.phonegap.api;

import android.content.res.XmlResourceParser;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class PluginManager {

	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	private final Map<String, String> services = new HashMap<String, String>();
	private final WebView app;
	private final PhonegapActivity ctx;

	public PluginManager(WebView app, PhonegapActivity ctx) {
		this.app = app;
		this.ctx = ctx;
		loadPlugins();
	}

	/** Reads the service names and classes from res/xml/plugins.xml. */
	private void loadPlugins() {
		int id = ctx.getResources().getIdentifier("plugins", "xml", ctx.getPackageName());
		if (id == 0)
			return;
		XmlResourceParser xml = ctx.getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && xml.getName().equals("plugin"))
					services.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
			}
		} catch (Exception e) {
			System.out.println("PluginManager: cannot read plugins.xml: " + e);
		}
	}

	/** Returns the plugin of that class, made once and given the activity and the web view. */
	public Plugin addPlugin(String className, Class<? extends Plugin> clazz) {
		Plugin plugin = plugins.get(className);
		if (plugin == null) {
			try {
				plugin = clazz.newInstance();
			} catch (Exception e) {
				System.out.println("PluginManager: cannot create " + className + ": " + e);
				return null;
			}
			plugins.put(className, plugin);
			plugin.setContext(ctx);
			plugin.setView(app);
		}
		return plugin;
	}

	public Plugin getPlugin(String service) {
		String className = services.get(service);
		if (className == null)
			return null;
		try {
			return addPlugin(className, Class.forName(className).asSubclass(Plugin.class));
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The bridge's entry: runs the action of the service's plugin with the JSON arguments. The
	 * bridge hands the result that it returns to the page's callback; later results of a kept
	 * callback come through Plugin.sendJavascript.
	 */
	public PluginResult exec(String service, String action, String callbackId, String jsonArgs) {
		Plugin plugin = getPlugin(service);
		PluginResult result;
		if (plugin == null) {
			result = new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
		} else {
			try {
				result = plugin.execute(action, new JSONArray(jsonArgs), callbackId);
			} catch (JSONException e) {
				result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		}
		return result;
	}
}
