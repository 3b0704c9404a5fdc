/*
 * A PhoneGap plugin that connects JavaScript calls to the native AR application and its delegate,
 * and sends native AR events back to JavaScript. execute uses reflection to turn the action name
 * into a public method taking (JSONObject, String) and calls it with the first call argument as
 * options. Most handlers read keys from options and pass them to the delegate, when one is set, or
 * to app.getAR(), then return OK. Events go the other way: the notify methods turn enum types into
 * string names, wrap them as {type, data} and send them through the callback id stored by
 * setEventListener. setContext must run before any handler that uses app, and setEventListener
 * must run before events can reach the script; until then events are dropped.
 */
package it.norrelin.arcodesdkInternal;

import android.content.Intent;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.phonegap.api.PhonegapActivity;
import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;
import com.phonegap.api.PluginResult.Status;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;

import it.norrelin.arcodesdk.ARCodeSDKActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeacARPlugin extends Plugin {

	
	/**
	 * Callback id saved by setEventListener; while it is null, triggerEventWithDict drops every
	 * event.
	 */
	private String eventListenerCallback=null;
	
	/**
	 * Assigned from outside this class. Each use checks for null, so with no delegate most actions
	 * do nothing and still return OK.
	 */
	public SeacARPluginDelegate delegate = null;
	/**
	 * Set in setContext from the hosting activity, which must be an ARCodeSDKActivity or the cast
	 * throws ClassCastException.
	 */
	private ARCodeApplication app=null;

	
	@Override
	public void setContext(PhonegapActivity ctx) {
		super.setContext(ctx);
		// Only the first context sets app; later setContext calls keep the same application.
		if (app == null) {
			app=((ARCodeSDKActivity)ctx).getARCodeApplication();
		}
	}
	/**
	 * Any failure, whether an unknown action, bad arguments or an exception thrown inside a
	 * handler, ends in an ERROR result with an empty message.
	 */
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		System.out.println("PLUGIN executing "+action);

		try {
			// An empty object stands in when no arguments are passed, so handlers always get
			// non-null options.
			JSONObject options = new JSONObject();
			if (args != null && args.length() > 0) {
				options = args.getJSONObject(0);
			}

			Method method = null;
			try {
				// getMethod finds only public methods whose parameter types are exactly
				// (JSONObject, String), so the action "showProgress" resolves to
				// showProgress(options, callbackId). An unknown name throws NoSuchMethodException
				// and leaves method null.
				method = this.getClass().getMethod(action,JSONObject.class,String.class);
			} catch (SecurityException e) {
				System.out.println("SeacARPlugin EXCEPTION: security exception");
				e.printStackTrace();
				
			} catch (NoSuchMethodException e) {
				System.out.println("SeacARPlugin EXCEPTION: no such method "+action);
				e.printStackTrace();
				
			}
			
			if (method == null) {
				return new PluginResult(Status.ERROR,"");
			}
			
			try {
				// A JSONException thrown inside a handler, for example getString on a missing
				// mandatory key, arrives here wrapped in InvocationTargetException and falls
				// through to the ERROR result below.
				return (PluginResult) method.invoke(this, options, callbackId);
				
			} catch (IllegalArgumentException e) {
				System.out.println("SeacARPlugin EXCEPTION:  "+e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				System.out.println("SeacARPlugin EXCEPTION: "+e);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				System.out.println("SeacARPlugin EXCEPTION:  "+e);
				e.printStackTrace();
			} 
		} catch (JSONException e) {
			System.out.println("SeacARPlugin EXCEPTION: JSON error in "+action);
			e.printStackTrace();
		}
		
		
		return new PluginResult(Status.ERROR,"");

	}

	
	/**
	 * Only the gesture types listed have a name here; any other type builds the data but sends
	 * nothing. For example, AR_TAP with content id "c1" sends
	 * {"type":"contentTap","data":{"contentId":"c1"}}.
	 */
	public void notifyAREventWithContentId(AREventType eType,String contentId) {
		
		JSONObject data = new JSONObject();
		try {
			data.put("contentId", contentId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (eType) {
		case AR_TAP:
			this.triggerEventWithTypeData("contentTap", data);
			break;
		case AR_DOUBLETAP:
			this.triggerEventWithTypeData("contentDoubleTap", data);
			break;
		case AR_SWIPE_LEFT:
			this.triggerEventWithTypeData("contentSwipeLeft", data);
			break;
		case AR_SWIPE_RIGHT:
			this.triggerEventWithTypeData("contentSwipeRight", data);
			break;
		case AR_SWIPE_UP:
			this.triggerEventWithTypeData("contentSwipeUp", data);
			break;
		case AR_SWIPE_DOWN:
			this.triggerEventWithTypeData("contentSwipeDown", data);
			break;
		default:
			break;
		}
		
	}
	/**
	 * Passes data unchanged under the mapped name, for example AR_CONTENTSETTED becomes
	 * "contentSet" and AR_PANO_FRAME_CHANGED becomes "framechanged". Types not listed are ignored.
	 * With null data, Android's JSONObject.put removes the key, so the event has only a type.
	 */
	public void notifyAREventWithData(AREventType eType,JSONObject data) {
		
		switch (eType) {
		case AR_TARGETCHANGED:
			this.triggerEventWithTypeData("targetChanged", data);
			break;
		case AR_TRACKINGLOST:
			this.triggerEventWithTypeData("trackingLost", data);
			break;
		case AR_TRACKINGFOUND:
			this.triggerEventWithTypeData("trackingFound", data);
			break;
		case AR_CAMPAIGNRECOGNIZED:
			this.triggerEventWithTypeData("campaignRecognized", data);
			break;
		case AR_CONTENTCOMPLETED:
			this.triggerEventWithTypeData("contentCompleted", data);
			break;
		case AR_TOUCHMOVE:
			this.triggerEventWithTypeData("contentTouchMove", data);
			break;
		case AR_CONTENTSETTED:
			this.triggerEventWithTypeData("contentSet", data);
			break;
		case AR_CAMPAIGNRECOGNIZED_MULTI:
			this.triggerEventWithTypeData("campaignRecognizedMulti", data);
			break;
		case AR_PANO_FRAME_CHANGED:
			this.triggerEventWithTypeData("framechanged", data);
			break;
		case AR_FULLSCREENCHANGED:
			this.triggerEventWithTypeData("fullscreenchanged", data);
			break;
		case AR_TEXTUREDRAGGED:
			this.triggerEventWithTypeData("texturedragged", data);
			break;
		case AR_CODESRECOGNIZED:
			this.triggerEventWithTypeData("codesRecognized", data);
			break;
		case AR_CLOUDRECOGNIZED:
			this.triggerEventWithTypeData("cloudRecognized", data);
			break;
		case AR_ASPECTACTIVATED:
			this.triggerEventWithTypeData("aspectactivated", data);
			break;
		case AR_ASPECTDEACTIVATED:
			this.triggerEventWithTypeData("aspectdeactivated", data);
			break;
		case AR_DEVICE_SHAKE:
			this.triggerEventWithTypeData("deviceshake", data);
			break;		
		default:
			break;
		}
		
	}
	/**
	 * Keeping the callback means the JavaScript side stays registered and gets every later event
	 * on the same callback id, not just the first one.
	 */
	public void triggerEventWithDict(JSONObject dict) {
		if (eventListenerCallback != null) {
			final PluginResult pluginResult=new PluginResult(Status.OK,dict);
			pluginResult.setKeepCallback(true);
			// Delivery is posted with runOnUiThread. Off the UI thread this method returns before
			// the script is sent.
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The field is read when the runnable runs, not when it was posted, so a
					// listener replaced in between gets the event.
					sendJavascript(pluginResult.toSuccessCallbackString(eventListenerCallback));
				}
			});
			
			
		}
	}
	/**
	 * Sends an event with only a type key and no data.
	 */
	public void triggerEventWithType(String type) {
		try {
			JSONObject dict=new JSONObject();
			dict.put("type", type);
			this.triggerEventWithDict(dict);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every event has the same shape, {"type": name, "data": payload}, which the script's listener
	 * can branch on.
	 */
	public void triggerEventWithTypeData(String type,JSONObject data) {
		try {
			JSONObject dict=new JSONObject();
			dict.put("type", type);
			dict.put("data", data);
			this.triggerEventWithDict(dict);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The work is deferred with whenARReady, and the asset base URL is returned at once. So
	 * exceptions inside the runnable are only printed and can never reach the caller. Order inside
	 * the runnable: the delegate filters the options, they are applied and refreshed, the delegate
	 * is told of them, targets are added, and arPluginInited fires last.
	 */
	public PluginResult pushExternal(final JSONObject options,String callbackId) throws JSONException {
		app.whenARReady(new Runnable() {
			@Override
			public void run() {
				try {
					System.out.println("pushExternal ready with OPTIONS: "+options.optJSONObject("options"));

					if (options.has("options")) {
						JSONObject opts = options.getJSONObject("options");
						if (delegate != null) {
							opts=delegate.arPluginFilterOptions(SeacARPlugin.this, opts);
						}
						app.getAR().setOptions(opts);
						app.getAR().refreshOptions();
						if (delegate != null) {
							delegate.arPluginSetOptions(SeacARPlugin.this, opts);
						}
					}
					if (options.has("data")) {
						JSONArray data = options.getJSONArray("data");
						for(int i = 0; i < data.length(); i++) {
							JSONObject dict = data.getJSONObject(i);
							// A missing path becomes the empty string. targetName is mandatory:
							// without it getString throws, which skips the rest of the entries and
							// also arPluginInited.
							String path="";
							String name = dict.getString("targetName");
							if (dict.has("path")) {
								path = dict.getString("path");
							}
							app.getAR().addTargetNameAtPathWithTargetSettings(name, path, dict);
							
						}
					}
					if (delegate != null) {
						delegate.arPluginInited(SeacARPlugin.this);
					}
					
				} catch(Exception e) {
					System.out.println("SeacARPlugin EXCEPTION: pushExternal:  ");
					e.printStackTrace();
				}
			}
		});
		return new PluginResult(Status.OK,"file:///android_asset/");
		
	}

	/**
	 * Same target loop as pushExternal, but it runs at once without waiting for AR readiness. A
	 * missing targetName ends in ERROR through execute, and entries added before it stay added.
	 */
	public PluginResult addTrackerSettings(JSONObject options,String callbackId) throws JSONException {
		if (options.has("data")) {
			JSONArray data = options.getJSONArray("data");
			for(int i = 0; i < data.length(); i++) {
				JSONObject dict = data.getJSONObject(i);
				String path="";
				String name = dict.getString("targetName");
				if (dict.has("path")) {
					path = dict.getString("path");
				}
				app.getAR().addTargetNameAtPathWithTargetSettings(name, path, dict);
				
			}
		}
		
		return new PluginResult(Status.OK,"");
	}

	/**
	 * Stores this call's id as the single event channel; calling again replaces the earlier
	 * listener. The "inited" reply keeps the callback so that later events can use the same id.
	 */
	public PluginResult setEventListener(JSONObject options,String callbackId) throws JSONException {
		System.out.println("PLUGIN eventlistener callback is "+callbackId);
		eventListenerCallback=callbackId;
		
		JSONObject res=new JSONObject();
		res.put("type", "inited");
		PluginResult pluginResult=new PluginResult(Status.OK,res);
		pluginResult.setKeepCallback(true);
		
		return pluginResult;
	}
	
	/**
	 * progress is mandatory; without it getDouble throws and execute returns ERROR.
	 */
	public PluginResult showProgress(JSONObject options,String callbackId) throws JSONException {
		double progress=options.getDouble("progress");
		if (delegate != null) {
			delegate.arPluginShowProgress(this,progress);
		}
		return new PluginResult(Status.OK,"");
	}

	public PluginResult showURL(JSONObject options,String callbackId) throws JSONException {
		boolean fullscreen=false;
		boolean transparent=false;
		boolean allowLandscape=false;
		boolean forceLandscape=false;

		if (options.has("fullscreen"))  {
			fullscreen = options.getBoolean("fullscreen");			
		}
		if (options.has("transparent"))  {
			transparent = options.getBoolean("transparent");			
		}
		if (options.has("allowLandscape"))  {
			allowLandscape = options.getBoolean("allowLandscape");			
		}
		if (options.has("forceLandscape"))  {
			forceLandscape = options.getBoolean("forceLandscape");			
		}
		String theUrl=options.getString("url");
		if (theUrl.charAt(0) == '/') theUrl="file://"+theUrl;
		if (delegate != null) {
			delegate.arPluginShowURL(this,theUrl,fullscreen,transparent,allowLandscape,forceLandscape);
		}
		return new PluginResult(Status.OK,"");
	}	

	/**
	 * Unlike showURL, the url is passed through without any file scheme prefix. A missing
	 * queryString becomes the empty string.
	 */
	public PluginResult showBundleURL(JSONObject options,String callbackId) throws JSONException {
		boolean fullscreen=false;
		String qs="";
		boolean transparent=false;
		boolean allowLandscape=false;
		boolean forceLandscape=false;

		if (options.has("fullscreen"))  {
			fullscreen = options.getBoolean("fullscreen");			
		}
		String theUrl=options.getString("url");
		if (options.has("queryString"))  {
			qs=options.getString("queryString");			
		}
		
		if (options.has("transparent"))  {
			transparent=options.getBoolean("transparent");			
		}
		if (options.has("allowLandscape"))  {
			allowLandscape = options.getBoolean("allowLandscape");			
		}
		if (options.has("forceLandscape"))  {
			forceLandscape = options.getBoolean("forceLandscape");			
		}

		if (delegate != null) {
			delegate.arPluginShowBundleURL(this,theUrl,fullscreen,qs,transparent,allowLandscape,forceLandscape);
		}
		return new PluginResult(Status.OK,"");
	}
	
	/**
	 * html is mandatory. baseUrl stays null when absent, and every flag defaults to false.
	 */
	public PluginResult showHTML(JSONObject options,String callbackId) throws JSONException {
		boolean fullscreen=false;
		String baseUrl=null;
		boolean transparent=false;
		boolean noBounce=false;
		boolean isYoutube=false;

		boolean allowLandscape=false;
		boolean forceLandscape=false;
		
		if (options.has("fullscreen"))  {
			fullscreen = options.getBoolean("fullscreen");			
		}
		if (options.has("noBounce"))  {
			noBounce = options.getBoolean("noBounce");			
		}
		if (options.has("isYoutube"))  {
			isYoutube = options.getBoolean("isYoutube");			
		}
		if (options.has("allowLandscape"))  {
			allowLandscape = options.getBoolean("allowLandscape");			
		}
		if (options.has("forceLandscape"))  {
			forceLandscape = options.getBoolean("forceLandscape");			
		}

		
		String htmlString=options.getString("html");
		if (options.has("baseUrl"))  {
			baseUrl=options.getString("baseUrl");			
		}
		if (options.has("transparent"))  {
			transparent=options.getBoolean("transparent");			
		}
		if (delegate != null) {
			delegate.arPluginShowHTML(this,baseUrl,fullscreen,htmlString,transparent,noBounce,isYoutube,allowLandscape,forceLandscape);
		}
		return new PluginResult(Status.OK,"");
	}	

	public PluginResult showVideoPlayer(JSONObject options,String callbackId) throws JSONException {
		String url=null;
		String path=null;
		if (options.has("path"))  {
			path=options.getString("path");			
		}
		if (options.has("url"))  {
			url=options.getString("url");			
		}
		System.out.println("SVP url "+url);
		System.out.println("SVP path "+path);

		// The path is used only when no url is given and it is absolute. So {path:"/v.mp4"} opens
		// the path, {path:"v.mp4"} does nothing, and {url:"", path:"/v.mp4"} also does nothing
		// because the url is present but empty.
		if (url == null && path != null && path.length() > 0 && path.charAt(0) == '/') {
			if (delegate != null) {
				delegate.arPluginShowVideoPlayerPath(this,path);
			}
		}
		else if (url != null && url.length() > 0) {
			if (delegate != null) {
				delegate.arPluginShowVideoPlayerURL(this,url);
			}
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * Starts an AQuery download of url into localFile and returns OK before it finishes. The
	 * outcome arrives later as a downloadSuccess or downloadError event carrying the url, so only
	 * a registered event listener learns of it.
	 */
	public PluginResult downloadData(JSONObject options,String callbackId) throws JSONException {
		final String url=options.getString("url");
		String localFile=options.getString("localFile");
		AQuery aq = new AQuery(ctx);
		File out = new File(localFile);
		aq.download(url, out, new AjaxCallback<File>() {
			@Override
			public void callback(String url, File file, AjaxStatus status) {
				JSONObject data=new JSONObject();
				try {
					data.put("url", url);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// a failed fetch or write gives no file
				triggerEventWithTypeData(file != null ? "downloadSuccess" : "downloadError", data);
			}
		});
		return new PluginResult(Status.OK,"");
	}


	
	public PluginResult hideProgress(JSONObject options,String callbackId) throws JSONException {
		if (delegate != null) {
			delegate.arPluginHideProgress(this);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * Each of the four keys is optional and is passed on as null when absent.
	 */
	public PluginResult executeOperation(JSONObject options,String callbackId) throws JSONException {
		String opName=null;
		String query=null;
		String campaignId=null;
		JSONObject params=null;
		
		
		if (options.has("opName"))  {
			opName=options.getString("opName");			
		}
		if (options.has("query"))  {
			query=options.getString("query");			
		}
		if (options.has("campaignId"))  {
			campaignId=options.getString("campaignId");			
		}
		if (options.has("params"))  {
			params=options.getJSONObject("params");			
		}
		
		app.getAR().executeOperationOnQueryWithParamsForCampaignId(opName, query, params, campaignId);
		return new PluginResult(Status.OK,"");
	}
	
	/**
	 * "active" and "search" both count as on and "offline" as off. Any other value changes nothing
	 * and still returns OK.
	 */
	public PluginResult setGPSStatus(JSONObject options,String callbackId) throws JSONException {
		String status=options.getString("status");
		if (status.equals("active") || status.equals("search")) {
			this.setGPSOn();
		} else if (status.equals("offline")) {
			this.setGPSOff();
		}
		return new PluginResult(Status.OK,"");
	}
	
	public void setGPSOn() {

	}
	
	public void setGPSOff() {

	}

	public PluginResult showCampaignList(JSONObject options,String callbackId) throws JSONException {
		return new PluginResult(Status.OK,"");
	}
	/**
	 * enabled is mandatory; without it the call ends in ERROR through execute.
	 */
	public PluginResult setTargetSearchEnabled(JSONObject options,String callbackId) throws JSONException {
		boolean enabled=options.getBoolean("enabled");
		
		app.getAR().setTargetSearchEnabled(enabled);
		return new PluginResult(Status.OK,"");
	}
	public PluginResult showLoading(JSONObject options,String callbackId) throws JSONException {
		boolean loading=options.getBoolean("show");

		return new PluginResult(Status.OK,"");
	}
	public PluginResult showStartSearchButton(JSONObject options,String callbackId) throws JSONException {
		boolean show=options.getBoolean("show");
		
		return new PluginResult(Status.OK,"");
	}
	
	/**
	 * data must be a JSON array, or getJSONArray throws and the action fails.
	 */
	public PluginResult setAvailableCampaignList(JSONObject options,String callbackId) throws JSONException {
		JSONArray availableCampaigns=options.getJSONArray("data");
		if (delegate != null) {
			delegate.arPluginHasNewAvailableCampaigns(this,availableCampaigns);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * data must be a JSON object here, not an array.
	 */
	public PluginResult setFeaturedCampaign(JSONObject options,String callbackId) throws JSONException {
		JSONObject campaign=options.getJSONObject("data");
		if (delegate != null) {
			delegate.arPluginHasNewFeaturedCampaign(this,campaign);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * The whole options object is passed to the delegate as the account information.
	 */
	public PluginResult loginSucceeded(JSONObject options,String callbackId) throws JSONException {
		if (delegate != null) {
			delegate.arPluginHasAccountInformation(this,options);
		}
		return new PluginResult(Status.OK,"");
	}

	public PluginResult registeredUserCategories(JSONObject options,String callbackId) throws JSONException {
		if (delegate != null) {
			delegate.arPluginRegisteredUserCategories(this);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * data must be a JSON array of categories.
	 */
	public PluginResult categoriesUpdated(JSONObject options,String callbackId) throws JSONException {
		JSONArray categories=options.getJSONArray("data");
		if (delegate != null) {
			delegate.arPluginHasUpdatedCategories(this,categories);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * eventName is mandatory, and params stays null when absent.
	 */
	public PluginResult sendEventToOverlayController(JSONObject options,String callbackId) throws JSONException {
		String eventName=options.getString("eventName");
		JSONObject params=null;
		if (options.has("params"))  {
			params=options.getJSONObject("params");			
		}
		
		if (delegate != null) {
			delegate.arPluginSendEventToOverlay(this,eventName,params);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * data must be a JSON array of countries.
	 */
	public PluginResult setCountryList(JSONObject options,String callbackId) throws JSONException {
		JSONArray countries=options.getJSONArray("data");
		if (delegate != null) {
			delegate.arPluginHasNewAvailableCountries(this,countries);
		}
		return new PluginResult(Status.OK,"");
	}
	
	/**
	 * showMessage defaults to false when absent.
	 */
	public PluginResult notifyNetworkError(JSONObject options,String callbackId) throws JSONException {
		boolean showMessage=false;
		if (options.has("showMessage"))  {
			showMessage=options.getBoolean("showMessage");			
		}
		if (delegate != null) {
			delegate.arPluginNetworkError(this,showMessage);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * Both keys are mandatory; note the delegate receives the number before the section name.
	 */
	public PluginResult setBadgeForSection(JSONObject options,String callbackId) throws JSONException {
		
		String sectionName=options.getString("sectionName");
		int badgeNumber=options.getInt("badgeNumber");
		if (delegate != null) {
			delegate.arPluginSetBadgeForSection(this,badgeNumber,sectionName);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * category, action and label are mandatory and value defaults to 0. Unlike the other delegate
	 * calls, this one does not pass the plugin.
	 */
	public PluginResult trackEvent(JSONObject options,String callbackId) throws JSONException {

		String category=options.getString("category");
		String action=options.getString("action");
		String label=options.getString("label");
		long value = 0;
		if (options.has("value")) {
			value = options.getLong("value");
		}
		
		if (delegate != null) {
			delegate.arPluginNotifyAnalytics(category,action,label,value);
		}
		return new PluginResult(Status.OK,"");
	}

	public PluginResult notifyGPSAuthorizationError(JSONObject options,String callbackId) throws JSONException {
		if (delegate != null) {
			delegate.arPluginNotifyGPSAuthError(this);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * campaignId is mandatory.
	 */
	public PluginResult notifyDownloadStop(JSONObject options,String callbackId) throws JSONException {
		String campaignId=options.getString("campaignId");
		if (delegate != null) {
			delegate.arPluginNotifyDownloadStop(this,campaignId);
		}
		return new PluginResult(Status.OK,"");
	}
	
	/**
	 * Runs even without a delegate; it goes straight to the AR instance.
	 */
	public PluginResult commitSearch(JSONObject options,String callbackId) throws JSONException {

		app.getAR().commitSearch();
		return new PluginResult(Status.OK,"");
	}

	/**
	 * ids stays null when absent and is passed to the AR instance as is.
	 */
	public PluginResult actualizeResults(JSONObject options,String callbackId) throws JSONException {
		JSONArray ids=null;
		if (options.has("ids"))  {
			ids=options.getJSONArray("ids");			
		}
		
		app.getAR().actualizeResults(ids);
		return new PluginResult(Status.OK,"");
	}

	/**
	 * isNull is true both for a missing msg and for a JSON null, and either one returns ERROR with
	 * a message. Otherwise the whole options object goes to the delegate.
	 */
	public PluginResult shareContent(JSONObject options,String callbackId) throws JSONException {
		if (options.isNull("msg")) {
			return new PluginResult(Status.ERROR,"param msg is mandatory");
		}
		if (delegate != null) {
			delegate.arPluginWantsToShare(this,options);
		}
		return new PluginResult(Status.OK,"");
	}

	

	/**
	 * With no delegate, any direction returns OK. With a delegate, a direction other than
	 * "horizontal" or "vertical", including a missing one (optString gives ""), returns ERROR.
	 * continuous defaults to false.
	 */
	public PluginResult showGallery(JSONObject options,String callbackId) throws JSONException {
		if (delegate != null) {
			String direction=options.optString("direction");
			boolean continuous=options.optBoolean("continuous");
			if (direction.equals("horizontal")) {
				if (continuous) {
					delegate.arPluginShowContinuousHorizontalGallery(this,options);
				} else {
					delegate.arPluginShowHorizontalGallery(this,options);
				}
			} else if (direction.equals("vertical")) {
				if (continuous) {
					delegate.arPluginShowContinuousVerticalGallery(this,options);
				} else {
					delegate.arPluginShowVerticalGallery(this,options);
				}
			} else {
				return new PluginResult(Status.ERROR,"");
			}
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * A missing value reaches the delegate as the empty string, not null.
	 */
	public PluginResult showInputBox(JSONObject options,String callbackId) throws JSONException {
		if (delegate != null) {
			delegate.arPluginShowInputBox(this, options.optString("value"));
		}
		return new PluginResult(Status.OK,"");
	}
	
	public PluginResult goToStore(JSONObject options,String callbackId) throws JSONException {
		if (delegate != null) {
			delegate.arPluginGoToStore(this);
		}
		return new PluginResult(Status.OK,"");
	}

	public PluginResult saveImageToLibrary(JSONObject options,String callbackId) throws JSONException {
		String filepath=options.getString("filepath");
		
		if (delegate != null) {
			delegate.arPluginSaveImageToLibrary(this,filepath);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * Opens the url in an outside app through an ACTION_VIEW intent without going through the
	 * delegate. If no activity can handle it, startActivity throws and execute returns ERROR.
	 */
	public PluginResult openExternalURL(JSONObject options,String callbackId) throws JSONException {
		String url=options.getString("url");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		ctx.startActivity(i);		
		return new PluginResult(Status.OK,"");
	}

	/**
	 * GUI visibility defaults to true when the key is absent.
	 */
	public PluginResult setGUIVisible(JSONObject options,String callbackId) throws JSONException {
		boolean visible =options.optBoolean("visible",true);
		if (delegate != null) {
			delegate.arPluginSetGUIVisible(this,visible);
		}
		return new PluginResult(Status.OK,"");
	}

	/**
	 * Missing keys reach the delegate as empty strings, since optString never returns null.
	 */
	public PluginResult handleSpecialURL(JSONObject options,String callbackId) throws JSONException {
		String scheme=options.optString("scheme");
		String command=options.optString("command");
		String params=options.optString("params");
		if (delegate != null) {
			delegate.arPluginHandleSpecialURL(this,scheme,command,params);
		}
		return new PluginResult(Status.OK,"");
	}
	
	/**
	 * The caller always gets an object: the delegate's configuration, or an empty object when
	 * there is no delegate or it returns null.
	 */
	public PluginResult getBackendConfiguration(JSONObject options,String callbackId) throws JSONException {
		JSONObject conf=null;
		if (delegate != null) {
			conf = delegate.arPluginGetBackendConfiguration(this);
		}
		if (conf == null) conf=new JSONObject();
		return new PluginResult(Status.OK,conf);
	}	

}
