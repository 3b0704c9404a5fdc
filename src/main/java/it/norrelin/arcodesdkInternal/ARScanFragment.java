/*
 * Connects AR plugin callbacks to the hosting SDK activity for the scan section. Options are
 * filtered and passed to the activity's state machine, and an overlay GUI is built and attached to
 * that machine. Requests for web pages and videos start activities and pause AR, and AR resumes
 * when they return if the section is still "scan". Overlay events reach state machine methods by
 * reflection. Tracking and screenshot events reach the registered listeners. Shared flags do the
 * gating: showingVideo blocks a second video launch, and isTracking decides whether takeScreenshot
 * asks the AR view or reports null at once.
 */
package it.norrelin.arcodesdkInternal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;
import com.norrelin.utils.AppStoragePath;

import it.norrelin.arcodesdk.ARBitmapListener;
import it.norrelin.arcodesdk.ARBooleanListener;
import it.norrelin.arcodesdk.ARCodeSDKActivity;
import it.norrelin.arcodesdk.ARVideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARScanFragment extends MyARFragment implements ARCodeSection {
    
	/**
	 * Set only in onActivityCreated, so callbacks that use it directly (userWantsToShow,
	 * onActivityResult) depend on the activity having been created first.
	 */
	private ARCodeApplication app;
	/**
	 * Stays null until onActivityCreated, so progress updates that arrive earlier are dropped.
	 */
	private ARStateMachineGUI _ovFragment = null;
    /**
     * Holds raw options when arPluginSetOptions runs before an activity is attached; they are
     * filtered later in onActivityCreated.
     */
    private JSONObject _options = null;
    /**
     * Set by startVideoWithIntent and cleared by any result for request code 6661 or 6662,
     * including web page results.
     */
    private boolean showingVideo = false;
    private ARBitmapListener _bitmapListener = null;
    private ARBooleanListener _trackingListener = null;
    /**
     * Driven by tracking found/lost events; takeScreenshot asks for a real screenshot only while
     * it is true.
     */
    private boolean isTracking = false;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity)this.getActivity();
        this.app = sdkActivity.getARCodeApplication();
        
        // Options stored before attach were never filtered, so they are filtered here and then
        // pushed to the state machine.
        if (_options!=null) {
        	_options = sdkActivity.filterOptions(_options);
        	sdkActivity.getStateMachine().setOptions(_options);
        }
        
        // The GUI is attached to the state machine before anything else; only implementations that
        // are Fragments are also added to the activity as an overlay.
        _ovFragment = sdkActivity.createStateMachineGUI();
		_ovFragment.attachToStateMachine(sdkActivity.getStateMachine());
		
		if (_ovFragment instanceof Fragment)
		{
			sdkActivity.addOverlayFragment((Fragment)_ovFragment);
		}
	}
	
	/** Set a runnable to be executed whenever a bitmap requested using takeScreenshot is ready! */
	public void setBitmapListener(ARBitmapListener listener){
		_bitmapListener = listener;
	}
	
	/** Set a runnable to be executed whenever a tracking event is detected! */
	public void setTrackingListener(ARBooleanListener listener){
		_trackingListener = listener;
	}
	
	
	@Override
	public void arPluginHasAccountInformation(SeacARPlugin plugin,	JSONObject accountInfo) {
	}

	@Override
	public void arPluginHasUpdatedCategories(SeacARPlugin plugin, JSONArray categories) {
	}

	@Override
	public void arPluginHasNewAvailableCampaigns(SeacARPlugin plugin, JSONArray campaigns) {
		
	}

	@Override
	public void arPluginHasNewAvailableCountries(SeacARPlugin plugin, JSONArray countries) {
		
	}

	@Override
	public void arPluginRegisteredUserCategories(SeacARPlugin plugin) {
		
	}

	@Override
	public void arPluginInited(SeacARPlugin plugin) {
		
	}

	@Override
	public void arPluginNetworkError(SeacARPlugin plugin, boolean showMessage) {
		
	}

	@Override
	public void arPluginNotifyGPSAuthError(SeacARPlugin plugin) {
		
	}

	@Override
	public void arPluginSetBadgeForSection(SeacARPlugin plugin, int number, String section) {
		
	}

	@Override
	public void arPluginHasNewFeaturedCampaign(SeacARPlugin plugin,	JSONObject campaign) {
		
	}

	@Override
	public void arPluginNotifyDownloadStop(SeacARPlugin plugin, String campaignId) {
		
	}

	@Override
	public void userWantsToShow() {
		app.getARI().deactivateCurrentTarget();
	}

	@Override
	public void arPluginSetGUIVisible(SeacARPlugin plugin, boolean visible) {
		
	}

	@Override
	public void arPluginNotifyAnalytics(String category, String action,	String label, long value) {
	}

	@Override
	public void arPluginHandleSpecialURL(SeacARPlugin plugin, String scheme, String command, String params) {
	}

	@Override
	public void arPluginWantsToShare(SeacARPlugin plugin, JSONObject data) {
		
	}

	@Override
	public void arPluginGoToStore(SeacARPlugin plugin) {
	}

	@Override
	public JSONObject arPluginGetBackendConfiguration(SeacARPlugin plugin) {
		return null;
	}

	@Override
	public void arPluginSetOptions(SeacARPlugin plugin, JSONObject opts) {
		ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity)this.getActivity();
		// With no activity attached the options are kept for onActivityCreated.
		if (sdkActivity!=null) {
			_options = sdkActivity.filterOptions(opts);
			sdkActivity.getStateMachine().setOptions(_options);
		} else {
			_options = opts;
		}
	}

	@Override
	public void arPluginShowProgress(SeacARPlugin plugin, double p) {
		if (_ovFragment!=null)
		{
			_ovFragment.updateProgress(p);
		}
	}

	@Override
	public void arPluginShowURL(SeacARPlugin plugin, String rurl, boolean fullScreen, boolean transparent, boolean allowLandscape, boolean forceLandscape) {
		Uri uri = Uri.parse(rurl);
		List<String> pathList = uri.getPathSegments();
		
		if (pathList!=null && pathList.size()>0)
		{
			String filename = pathList.get(pathList.size()-1);
			// PDFs are shown through the Google Docs viewer
			if (filename.toLowerCase().endsWith(".pdf"))
			{
				try {
					// URLEncoder produces form encoding, so spaces become '+' and ! ' ( ) ~ become
					// percent codes; the replacements turn '+' into %20 and restore those five
					// characters, e.g. "a b(1).pdf" becomes "a+b%281%29.pdf" and then
					// "a%20b(1).pdf". If encoding throws, uri keeps the original URL.
					rurl = URLEncoder.encode(rurl, "UTF-8");
					String murl = "http://docs.google.com/gview?embedded=true&url=" + rurl;
					String fixedRurl = murl.replaceAll("\\+", "%20");
					fixedRurl = fixedRurl.replaceAll("\\%21", "!");
					fixedRurl = fixedRurl.replaceAll("\\%27", "'");
					fixedRurl = fixedRurl.replaceAll("\\%28", "(");
					fixedRurl = fixedRurl.replaceAll("\\%29", ")");
					fixedRurl = fixedRurl.replaceAll("\\%7E", "~");
					uri = Uri.parse(fixedRurl);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		
		ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity)this.getActivity();
		Intent sui = sdkActivity.getWebIntent();
		sui.putExtra("ARWebActivity.ACTION", "OPENURL");
		sui.putExtra("ARWebActivity.URL", uri.toString());
		sui.putExtra("ARWebActivity.ALLOWLANDSCAPE", allowLandscape);
		sui.putExtra("ARWebActivity.FORCELANDSCAPE", forceLandscape);
		sui.putExtra("ARWebActivity.TRANSPARENT", transparent);
		sui.putExtra("ARWebActivity.FULLSCREEN", fullScreen);
		// Every web view uses request code 6662, and onActivityResult uses it to decide whether AR
		// resumes.
		startActivityForResult(sui,6662);
		this.pauseAR();
	}

	@Override
	public void arPluginHideProgress(SeacARPlugin plugin) {
		
	}

	@Override
	public void arPluginShowBundleURL(SeacARPlugin plugin, String rurl, boolean fullScreen, String queryString, boolean transparent, boolean allowLandscape, boolean forceLandscape) {
		String burl;
		if (rurl.charAt(0)!='/')
		{
			if (rurl.startsWith("file:///android_asset/www/"))
			{
				burl = rurl;
			}
			else
			{
				burl = "file:///android_asset/www/" + rurl;
			}
		}
		else
		{
			burl = rurl;
		}
		
		if (queryString!=null && queryString.length()>0)
		{
			// The query is appended after a plain '?' with no check for a query already in the
			// URL.
			burl += "?" + queryString;
		}
		
		ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity)this.getActivity();
		Intent sui = sdkActivity.getWebIntent();
		sui.putExtra("ARWebActivity.ACTION", "OPENURL");
		sui.putExtra("ARWebActivity.URL", burl);
		sui.putExtra("ARWebActivity.FULLSCREEN", fullScreen);
		sui.putExtra("ARWebActivity.TRANSPARENT", transparent);
		// Only bundle pages get NOSCALE.
		sui.putExtra("ARWebActivity.NOSCALE", true);
		sui.putExtra("ARWebActivity.ALLOWLANDSCAPE", allowLandscape);
		sui.putExtra("ARWebActivity.FORCELANDSCAPE", forceLandscape);
		startActivityForResult(sui,6662);
		this.pauseAR();
	}

	@Override
	public void arPluginShowHTML(SeacARPlugin plugin, String baseURL, boolean fullScreen, String htmlString, boolean transparent, boolean noBounce, boolean isYoutube, boolean allowLandscape, boolean forceLandscape) {
		ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity)this.getActivity();
		Intent sui = sdkActivity.getWebIntent();
		sui.putExtra("ARWebActivity.ACTION", "SHOWHTML");
		// With a null or empty base URL the URL extra is left out entirely.
		if (baseURL!=null && baseURL.length()>0)
		{
			sui.putExtra("ARWebActivity.URL", baseURL);
		}
		sui.putExtra("ARWebActivity.FULLSCREEN", fullScreen);
		sui.putExtra("ARWebActivity.TRANSPARENT", transparent);
		sui.putExtra("ARWebActivity.HTML", htmlString);
		sui.putExtra("ARWebActivity.ALLOWLANDSCAPE", allowLandscape);
		sui.putExtra("ARWebActivity.FORCELANDSCAPE", forceLandscape);
		startActivityForResult(sui,6662);
		this.pauseAR();
	}

	@Override
	public JSONObject arPluginFilterOptions(SeacARPlugin plugin, JSONObject opts) {
		return null;
	}

	@Override
	public void arPluginSendEventToOverlay(SeacARPlugin plugin, String overlayEventName, JSONObject overlayEventData) {
		ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity)this.getActivity();
		// With no activity or state machine the event is dropped without logging.
		if (sdkActivity!=null && sdkActivity.getStateMachine()!=null) {
			
			// the event name is the name of a state machine method taking a JSONObject
			Method method = null;
			try {
				// getMethod finds only public methods, inherited ones included; an event named
				// "foo" calls foo(JSONObject) on the state machine with overlayEventData.
				method = sdkActivity.getStateMachine().getClass().getMethod(overlayEventName, JSONObject.class);
			} catch (SecurityException e) {
				System.out.println("arPluginSendEventToOverlay EXCEPTION: security exception");
			} catch (NoSuchMethodException e) {
				System.out.println("arPluginSendEventToOverlay EXCEPTION: no such method " + overlayEventName);
			}
			// A failed lookup has already been logged, so the event is simply ignored.
			if (method == null) {
				return;
			}
			try {
				// Exceptions thrown by the target method arrive wrapped in
				// InvocationTargetException and are only logged.
				method.invoke(sdkActivity.getStateMachine(), overlayEventData);
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
				System.out.println("arPluginSendEventToOverlay EXCEPTION: " + overlayEventName + ": " + e);
				e.printStackTrace();
			}
		}
	}

	@Override
	public void arPluginShowVideoPlayerURL(SeacARPlugin plugin, String rurl) {
        Intent vi = new Intent(getActivity().getApplicationContext(), ARVideoPlayerActivity.class);
        vi.putExtra("ARWebActivity.ACTION", "OPENURI");
        vi.putExtra("ARWebActivity.URL", rurl);
        ARScanFragment.this.startVideoWithIntent(vi);
	}

	@Override
	public void arPluginShowVideoPlayerPath(SeacARPlugin plugin, String fname) {
        File file = new File(fname);
        Uri fileUri = Uri.fromFile(file);
        
        Intent vi = new Intent(getActivity().getApplicationContext(), ARVideoPlayerActivity.class);
        vi.putExtra("ARWebActivity.ACTION", "OPENFILE");
        
        vi.putExtra("ARWebActivity.URL", fileUri.toString());
        startVideoWithIntent(vi);
	}
	
    /**
     * Only one video at a time: a request made while showingVideo is set is logged and not
     * launched, and AR is not paused again.
     */
    private void startVideoWithIntent(Intent vi) 
    {
		if (showingVideo)
		{
			System.out.println("VIDEO already showing!");
		}
		else
		{
			showingVideo = true;
            startActivityForResult(vi, 6661);
            pauseAR();
		}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		
		// Both request codes clear showingVideo, but AR resumes only when the app's current
		// section is "scan"; returning while another section is shown leaves AR paused.
		if (requestCode == 6661 || requestCode == 6662) { 
			showingVideo = false;
			
			if (app.getCurrentSection().equals("scan")) {
				this.resumeAR();
			}
		}
		
		// This check is independent of the request code, so result code 5550 from any launched
		// activity forwards its "type" and "data" extras to the plugin. Data that is not valid
		// JSON is logged and no event is triggered.
		if (resultCode == 5550 && data != null) {
			//send event to ARCode
			Bundle ex = data.getExtras();
			
			String etype = ex.getString("type");
			String edata = ex.getString("data");
			
			try {
				app.getARPlugin().triggerEventWithTypeData(etype, new JSONObject(edata));
			} catch (JSONException e) {
				System.out.println("EXCEPTION: could not trigger " + etype);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The target is always 480x640 ARGB_8888; the view is laid out at its layout-param size, and
	 * anything drawn outside 480x640 is clipped.
	 */
	public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap( 480, 640, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);
        return b;
    }
	
	public File saveBitmapToTmp(Bitmap b) {
		File cacheDir = new File(AppStoragePath.appStoragePath + "temp/");
		
		if (!cacheDir.exists()) {
			// The mkdirs result is not checked; if the folder can't be made, opening the stream
			// throws and the method returns null.
			cacheDir.mkdirs();
		}
		
		// Names are unique per millisecond. null is returned when writing the file failed.
		String filename = "shot-" + System.currentTimeMillis() + ".jpg";
		File dest = new File(cacheDir, filename);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			// A failed compress discards the result, but the stream is still flushed and closed.
			if (!b.compress(Bitmap.CompressFormat.JPEG, 75, out))
				dest = null;
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			dest = null;
		} finally {
			// A failure while closing also discards the file, so callers get a File only when
			// every step succeeded.
			if (out != null) try { out.close(); } catch (Exception e) { dest = null; }
		}
		return dest;
	}

	public void internalNotifyAREventWithData(AREventType eventType,JSONObject data) {
		// Events are ignored before onActivityCreated and while the fragment is not added.
		if (this.app != null && this.isAdded())
			switch (eventType) {
				case AR_RECOGNITIONERROR:
					if (_ovFragment!=null) {
						// A recognition error is reported to the state machine as a network error
						// after 1000 ms. It is scheduled only when the overlay exists, and the
						// conditions are checked again inside the runnable because the fragment
						// may detach during the delay.
						this.getView().postDelayed(new Runnable(){
							public void run(){
								if (ARScanFragment.this.app != null && ARScanFragment.this.isAdded()) {
									ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity)ARScanFragment.this.getActivity();
									if (sdkActivity!=null && sdkActivity.getStateMachine()!=null) {
										sdkActivity.getStateMachine().eventNetworkError(null);
									}
								}
							}
						}, 1000);
					}
		            break;
				case AR_TRACKINGLOST:
					isTracking = false;
					if (_trackingListener!=null){
						// The same listener instance receives the new state through setData and is
						// then run, so a listener only ever sees the latest value.
						_trackingListener.setData(isTracking);
						_trackingListener.run();
					}
		            break;
				case AR_TRACKINGFOUND:
					isTracking = true;
					if (_trackingListener!=null){
						_trackingListener.setData(isTracking);
						_trackingListener.run();
					}
		            break;
				case AR_SCREENSHOTREADY:
						try {
							// The data must carry "buffer", "w" and "h", and the buffer needs
							// w*h*4 bytes for ARGB_8888, e.g. 480x640 needs 1,228,800 bytes. The
							// bitmap is built even when no listener is set.
							Buffer buffer = (Buffer)data.get("buffer");
							int w = data.getInt("w");
							int h = data.getInt("h");
						    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
						    bitmap.copyPixelsFromBuffer(buffer);
						    if (_bitmapListener!=null){
						    	_bitmapListener.setData(bitmap);
						    	_bitmapListener.run();
						    }
						} catch (JSONException e) {
							// A missing key is only logged, and the bitmap listener is not called
							// for this screenshot.
							System.out.println("ARScanFragment: internalNotifyAREventWithData: JSONException: " + e);
						}
					break;
			}
	}
	
	@Override
	public void arPluginSaveImageToLibrary(SeacARPlugin plugin, String imagePath)
	{
		
	}
    
	@Override
	public void arPluginShowInputBox(SeacARPlugin plugin, String value)
	{
		
	}
	
	public ARStateMachineGUI get_ovFragment() {
		return _ovFragment;
	}

	/**
	 * While tracking, the listener is not called here but from the AR_SCREENSHOTREADY branch once
	 * the scheduled operation reports back. When not tracking, the listener is called at once with
	 * null.
	 */
	public void takeScreenshot() {
		if (isTracking){
			this.getARView().scheduleOperationNameWithParams("makeScreenshot", null);
		}else{
			if (_bitmapListener!=null){
		    	_bitmapListener.setData(null);
		    	_bitmapListener.run();
		    }
		}
	}

	@Override
	public void arPluginShowHorizontalGallery(SeacARPlugin plugin, JSONObject options)
	{
		
	}

	@Override
	public void arPluginShowVerticalGallery(SeacARPlugin plugin, JSONObject options)
	{
		
	}

	@Override
	public void arPluginShowContinuousHorizontalGallery(SeacARPlugin plugin, JSONObject options)
	{
		
	}

	@Override
	public void arPluginShowContinuousVerticalGallery(SeacARPlugin plugin, JSONObject options)
	{
		
	}

}
