/*
 * Lets Java code ask the PhoneGap web view for a value. A request method stores a DialogueRunnable
 * under a numeric id and injects JavaScript that passes the result and the id to
 * window.DialoguePlugin.responseArray or responseObject. That call comes back through execute,
 * which takes the callback out of the map, gives it the data and runs it on the UI thread. Each
 * callback is used at most once.
 */
package it.norrelin.arcodesdkInternal;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialoguePlugin extends Plugin {

	/**
	 * Callbacks waiting for a reply, keyed by the id sent to JavaScript.
	 */
	Map< Long, DialogueRunnable > _callbacks = new HashMap< Long, DialogueRunnable >();
	private long _lastId = 0;
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		
		try {
			// The first argument must be an object with "callbackId" and either "array" or
			// "object".
			JSONObject options = args.getJSONObject(0);
			
			DialogueRunnable cb=null;
			if( options.has("callbackId") ) {
				Long cbId = options.getLong("callbackId");
				if( _callbacks.containsKey( cbId ) ){
					cb = _callbacks.get( cbId );
					// Removed before the action and data are checked, so a mismatched reply still
					// uses up the callback and returns ERROR.
					_callbacks.remove( cbId );
				}
			}
			
			if( cb!=null ){
				if( action.equals("responseArray") ){
					
					if( options.has("array") ){
						JSONArray data = options.getJSONArray("array");
						cb.setArrayData( data );
						ctx.runOnUiThread( cb );
						return new PluginResult(PluginResult.Status.OK, "");
					}
				}else if( action.equals("responseObject") ){
					
					if( options.has("object") ){
						JSONObject data = options.getJSONObject("object");
						cb.setObjectData( data );
						ctx.runOnUiThread( cb );
						
						return new PluginResult(PluginResult.Status.OK, "");
					}
				}
			}
			
		} catch (JSONException e) {
			System.out.println("DialoguePlugin EXCEPTION: json error!");
			e.printStackTrace();
		}
			
		// Reached for an unknown id, an unknown action, missing data or a JSON error.
		return new PluginResult(PluginResult.Status.ERROR, "");
	}

	public void requestArray( String req, DialogueRunnable cb ){
		long id = putCallback(cb);
		
		// req is put in as a JavaScript expression: req "getItems()" with id 42 gives
		// "window.DialoguePlugin.responseArray( getItems(), 42 );".
		final String command = "window.DialoguePlugin.responseArray( "+req+", "+ id+" );";
		
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// WebView.loadUrl is called on the UI thread, as Android requires.
				webView.loadUrl("javascript:"+command);
			}
		});
		
	}
	
	// req is a format string whose %s receives the JavaScript callback function
	public void requestArrayAsync( String req, DialogueRunnable cb ){
		long id = putCallback(cb);
		
		final String command = "window.DialoguePlugin.responseArray( result, "+ id+" );";
		final String comwrap = String.format("function(result){ %s }", command);
		// Example: req "fetchAll(%s)" with id 42 gives "fetchAll(function(result){
		// window.DialoguePlugin.responseArray( result, 42 ); })"; a literal percent sign in req
		// must be written %%.
		final String realCommand = String.format(req,comwrap);
		
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl("javascript:"+realCommand+";");
			}
		});
	}
	
	public void requestObjectAsync( String req, DialogueRunnable cb ){
		long id = putCallback(cb);
		
		final String command = "window.DialoguePlugin.responseObject( result, "+ id+" );";
		final String comwrap = String.format("function(result){ %s }", command);
		final String realCommand = String.format(req,comwrap);
		
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl("javascript:"+realCommand+";");
			}
		});
	}
	
	public void requestObject( String req, DialogueRunnable cb ){
		long id = putCallback(cb);
		final String command = "window.DialoguePlugin.responseObject( "+req+", "+ id+" );";
		
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				webView.loadUrl("javascript:"+command);
			}
		});
		
	}
	private long putCallback(DialogueRunnable cb) {
		long id;
		// A null callback gets id 0 and is not stored, so its reply finds no callback and returns
		// ERROR. Any other id is the current time in milliseconds, moved past the last id given so
		// that two requests in the same millisecond keep their own callbacks.
		if ( cb==null ){
			id=0;
		}else{
			id = Math.max(System.currentTimeMillis(), _lastId + 1);
			_lastId = id;
			Long cbId = Long.valueOf(id);
			// The back-reference is set before the callback can be found by a reply.
			cb.setDialogue(this);
			_callbacks.put(cbId, cb);
		}
		return id;
	}
}
