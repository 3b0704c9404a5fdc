/*
 * Plugin that, for any action, stores its first argument as an int in the public static
 * screenHeight.
 */
package com.norrelin.pgplugins;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;
import com.phonegap.api.PluginResult.Status;

import org.json.JSONArray;
import org.json.JSONException;

public class ScreenHeightHolder extends Plugin {

    /**
     * Stays 0 until a call succeeds; a missing or non-integer argument leaves it unchanged and
     * returns JSON_EXCEPTION.
     */
    static public int screenHeight = 0;

    @Override
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result;
        try {
            screenHeight = args.getInt(0);
            result = new PluginResult(Status.OK);
        } catch (JSONException e) {
            System.out.println("ScreenHeightHolder: JSONException: " + e);
            result = new PluginResult(Status.JSON_EXCEPTION);
        }
        return result;
    }

}
