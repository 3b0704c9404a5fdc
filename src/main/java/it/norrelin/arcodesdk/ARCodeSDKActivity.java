/*
 * Hosts a PhoneGap web app, loaded from the bundled index.html, and an AR scan fragment in one
 * activity, and connects three parties: the web layer's SeacARPlugin, the AR tracking fragment,
 * and an optional ARCodeSDKDelegate supplied by the embedding app. Startup runs in order. onCreate
 * loads the page, init installs GapViewClient (which injects device globals into the page once)
 * and registers native plugins, and the scan fragment is built only after a localization callback
 * chain returns a preferred language. Plugin callbacks are mostly forwarded to the scan fragment
 * and the delegate when those are non-null. Asynchronous list requests queue listeners that the
 * matching plugin callback runs and then clears.
 */
package it.norrelin.arcodesdk;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.phonegap.DroidGap;
import com.phonegap.Notification;
import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.artrackingmobile.ARTrackingMobile.ARTrackingMobileDelegate;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARActivity;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;
import com.norrelin.artrackingmobile.TargetContents.VideoTexture;
import com.norrelin.pgplugins.LocalizedMessage;
import com.norrelin.pgplugins.NativeInformer;
import com.norrelin.utils.AppStoragePath;

import it.norrelin.arcodesdkInternal.ARCodeApplication;
import it.norrelin.arcodesdkInternal.ARDisambiguationAdapter;
import it.norrelin.arcodesdkInternal.ARScanFragment;
import it.norrelin.arcodesdkInternal.ARScanOverlayFragment;
import it.norrelin.arcodesdkInternal.ARStateMachine;
import it.norrelin.arcodesdkInternal.ARStateMachineGUI;
import it.norrelin.arcodesdkInternal.DialoguePlugin;
import it.norrelin.arcodesdkInternal.DialogueRunnable;
import it.norrelin.arcodesdkInternal.HorizontalGalleryActivity;
import it.norrelin.arcodesdkInternal.PageIndicator;
import it.norrelin.arcodesdkInternal.SeacARPlugin;
import it.norrelin.arcodesdkInternal.SeacARPluginDelegate;
import it.norrelin.arcodesdkInternal.TextManager;
import it.norrelin.arcodesdkInternal.VerticalGalleryActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARCodeSDKActivity extends DroidGap implements SeacARPluginDelegate, ARTrackingMobileDelegate, ARCodeSDK {

	/**
	 * WebView client that, on the first real page load, writes device facts into the page's window
	 * object as JavaScript globals and tunes the WebView's font, plugin and scrollbar settings; it
	 * also registers itself as the WebView's touch listener.
	 */
	public class GapViewClient extends DroidGap.GapViewClient implements View.OnTouchListener {

		/**
		 * Set once the first non-blank page finishes loading, so later page loads skip all of the
		 * injection below.
		 */
		private boolean finished = false;
		
		public GapViewClient(DroidGap ctx) {
			super(ctx);
			
			// Sets the shared static storage root before any page loads: the external storage
			// path, a slash, the package name, then a slash, e.g. "/sdcard" + "/" + "my.pkg" + "/"
			// gives "/sdcard/my.pkg/".
			AppStoragePath.appStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ctx.getPackageName() +"/";
			
			System.out.println("GapViewClient extends DroidGap.GapViewClient");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Avoid initializing twice
			if ( url.equals("about:blank") || finished == true)
				return;
			finished = true;

			// Set the forced language from the device locale
			String lang = Locale.getDefault().getLanguage();
			// The country is appended only when the locale has one: language "en" with country
			// "US" gives "en-US", while a locale with an empty country gives just "en".
			if (!"".equals(Locale.getDefault().getCountry()))
				lang = lang + "-" + Locale.getDefault().getCountry();
			// Each javascript: URL loaded here runs its script in the currently loaded page, so
			// these assignments become globals visible to the web app.
			appView.loadUrl("javascript:window.navigator.forcedDefaultLanguage='" + lang + "';");

			appView.loadUrl("javascript:window.CFBundleVersion = \"1.2\";");

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Builds one JavaScript object literal from the display metrics, e.g.
			// "window.DisplayMetrics = { density: 2.0, densityDpi: 320, ... };", so the page can
			// size itself without calling back into native code.
			String code = "javascript:window.DisplayMetrics = { ";
			code += "density: " + metrics.density;
			code += ", densityDpi: " + metrics.densityDpi;
			code += ", heightPixels: " + metrics.heightPixels;
			code += ", scaledDensity: " + metrics.scaledDensity;
			code += ", widthPixels: " + metrics.widthPixels;
			code += ", xdpi: " + metrics.xdpi;
			code += ", ydpi: " + metrics.ydpi;
			code += " };";

			System.out.println("Initializing DisplayMetrics: " + code);

			appView.loadUrl(code);
			// Fired after the assignment above, so listeners already find window.DisplayMetrics
			// set; the !!window.PhoneGap guard skips the event when the page has not defined
			// PhoneGap yet.
			appView.loadUrl("javascript:if ( !!window.PhoneGap) PhoneGap.fireEvent('DisplayMetricsAvailable');");

			//Check if it is a telephone
			TelephonyManager telephonyManager = (TelephonyManager) appView.getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE); 
			// isTelephone is true only when the device has a phone radio and its SIM is ready; a
			// phone with no SIM or a locked SIM counts as not a telephone.
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ||
					telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY){
				// no usable telephony
				appView.loadUrl("javascript:window.isTelephone = false;");
			} else {
				appView.loadUrl("javascript:window.isTelephone = true;");
			}

			appView.loadUrl("javascript:window.facebookIsAnApp = true;");

			//Check whether a Facebook app is installed

			final PackageManager pm = getPackageManager();
			//get a list of installed apps.
			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			// Walks the installed packages until one name starts with the checked prefix (indexOf
			// returning 0 means a prefix match). Running out of packages is detected by the
			// iterator throwing NoSuchElementException, which ends the loop; with no match,
			// facebookInstalled is left unset rather than set to false.
			Iterator<ApplicationInfo> iter = packages.iterator();
			boolean found = false;		
			while(!found) {
				try {
					ApplicationInfo app = iter.next();
					if ( app.packageName.indexOf("com.facebook") == 0 ) {
						appView.loadUrl("javascript:window.facebookInstalled = true;");
						found = true;
					}
				} catch (NoSuchElementException e) {
					break;
				}
			}
			
			appView.loadUrl("javascript:window.noResetAnimation = true;");

			appView.loadUrl("javascript:window.gpuDefaultOptionForWKToFalse = true;");
			appView.loadUrl("javascript:window.transformTransitionOffForGPUFalse = true;");

			Configuration config = getResources().getConfiguration();
			// Only the two definite keyboard states set hardKeyboardShowed; if the configuration
			// reports the undefined state, the global stays unset.
			if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
				// Hack in order to skip action bar for keyboard
				appView.loadUrl("javascript:window.hardKeyboardShowed = false;");
			} else if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
				appView.loadUrl("javascript:window.hardKeyboardShowed = true;");													
			}

			// Control size of font on webview
			appView.getSettings().setDefaultFontSize(Math.round(metrics.xdpi * 10 / 170 ));
			appView.getSettings().setMinimumFontSize(1);
			appView.getSettings().setMinimumLogicalFontSize(1);

			appView.getSettings().setPluginState(WebSettings.PluginState.ON);

			// Intercept touch events
			appView.setOnTouchListener(this);

			appView.setVerticalScrollBarEnabled(true);
			appView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);		
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {                
			// Returning false leaves every touch unconsumed, so the WebView still receives and
			// handles it as usual.
			return false;
		}		
	}

	// Resource IDs
	private int _R_id_central_fragment;
	private int _R_layout_arcodesdk_activity; 
	private int _R_layout_arcodesdk_overlay_subview_start;
	private int _R_layout_arcodesdk_overlay_subview_found;
	private int _R_layout_arcodesdk_overlay_subview_notfound;
	private int _R_layout_arcodesdk_overlay_subview_neterror;
	private int _R_layout_arcodesdk_overlay_subview_disambiguation;
	private int _R_layout_arcodesdk_page_indicator_element;
	private int _R_layout_arcodesdk_overlay_subview_disambiguation_page;
	private int _R_layout_arcodesdk_overlay_layout;
	protected int _R_id_arcodesdk_disambiguation_view_pager;
	private int _R_id_arcodesdk_disambiguation_page_indicator;
	private int _R_id_arcodesdk_amb_camp_title;
	private int _R_id_arcodesdk_amb_camp_author;
	private int _R_id_arcodesdk_amb_camp_marker;
	private int _R_id_arcodesdk_amb_camp_button;
	private int _R_drawable_arcodesdk_disambiguation_btn_update_background;
	private int _R_drawable_arcodesdk_disambiguation_btn_launch_background;
	private int _R_drawable_arcodesdk_disambiguation_btn_download_background;

	// Current net dialog if any
	private AlertDialog netErrorDialog = null;

	/**
	 * Created lazily by initARStuff or createScanFragment, whichever runs first; most SDK methods
	 * call through it and so need init to have run.
	 */
	private ARCodeApplication app;

	/**
	 * Latest options received from the web layer, kept so that a scan fragment created afterwards
	 * is given them too.
	 */
	private JSONObject currentAROptions = null;

	/**
	 * Null until the localization callback chain builds the fragment; the forwarding methods check
	 * for null, but screenshot does not.
	 */
	private ARScanFragment _scanFragment = null;

	//We pipe all events here if non-null
	private ARCodeSDKDelegate _arcodesdkDelegate = null;

	public ARStateMachine getStateMachine() {
		return stateMachine;
	}

	/**
	 * Created at most once, by createScanFragment, through the overridable createARStateMachine.
	 */
	protected ARStateMachine stateMachine = null;

	/**
	 * Counts the two readiness signals still awaited. finishedInit and either mainViewDidLoad
	 * overload each take one, and the delegate's init callback fires when the count reaches
	 * exactly zero; any later signal takes it below zero and fires nothing.
	 */
	private int initCount = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//Lookup resource IDs
		_R_id_central_fragment = getResources().getIdentifier("arcodesdk_central_fragment", "id", this.getApplication().getPackageName());
		// These lookups resolve names against the application's package, so an embedding app
		// provides resources under these exact names; a name that does not resolve yields 0.
		_R_layout_arcodesdk_activity = getResources().getIdentifier("arcodesdk_activity", "layout", this.getApplication().getPackageName());
		_R_layout_arcodesdk_overlay_subview_start = getResources().getIdentifier("arcodesdk_overlay_subview_start", "layout", this.getApplication().getPackageName());
		_R_layout_arcodesdk_overlay_subview_found = getResources().getIdentifier("arcodesdk_overlay_subview_found", "layout", this.getApplication().getPackageName());
		_R_layout_arcodesdk_overlay_subview_notfound = getResources().getIdentifier("arcodesdk_overlay_subview_notfound", "layout", this.getApplication().getPackageName());
		_R_layout_arcodesdk_overlay_subview_neterror = getResources().getIdentifier("arcodesdk_overlay_subview_neterror", "layout", this.getApplication().getPackageName());
		_R_layout_arcodesdk_overlay_subview_disambiguation = getResources().getIdentifier("arcodesdk_overlay_subview_disambiguation", "layout", this.getApplication().getPackageName());
		_R_layout_arcodesdk_page_indicator_element = getResources().getIdentifier("arcodesdk_page_indicator_element", "layout", this.getApplication().getPackageName());
		_R_layout_arcodesdk_overlay_subview_disambiguation_page = getResources().getIdentifier("arcodesdk_overlay_subview_disambiguation_page", "layout", this.getApplication().getPackageName());
		_R_layout_arcodesdk_overlay_layout = getResources().getIdentifier("arcodesdk_overlay_layout", "layout", this.getApplication().getPackageName());
		_R_id_arcodesdk_disambiguation_view_pager = getResources().getIdentifier("arcodesdk_disambiguation_view_pager", "id", this.getApplication().getPackageName());
		_R_id_arcodesdk_disambiguation_page_indicator = getResources().getIdentifier("arcodesdk_disambiguation_page_indicator", "id", this.getApplication().getPackageName());
		_R_id_arcodesdk_amb_camp_title = getResources().getIdentifier("arcodesdk_amb_camp_title", "id", this.getApplication().getPackageName());
		_R_id_arcodesdk_amb_camp_author = getResources().getIdentifier("arcodesdk_amb_camp_author", "id", this.getApplication().getPackageName());
		_R_id_arcodesdk_amb_camp_marker = getResources().getIdentifier("arcodesdk_amb_camp_marker", "id", this.getApplication().getPackageName());
		_R_id_arcodesdk_amb_camp_button = getResources().getIdentifier("arcodesdk_amb_camp_button", "id", this.getApplication().getPackageName());
		_R_drawable_arcodesdk_disambiguation_btn_update_background = getResources().getIdentifier("arcodesdk_disambiguation_btn_update_background", "drawable", this.getApplication().getPackageName());
		_R_drawable_arcodesdk_disambiguation_btn_launch_background = getResources().getIdentifier("arcodesdk_disambiguation_btn_launch_background", "drawable", this.getApplication().getPackageName());
		_R_drawable_arcodesdk_disambiguation_btn_download_background = getResources().getIdentifier("arcodesdk_disambiguation_btn_download_background", "drawable", this.getApplication().getPackageName());

		// The activity layout must contain a view with id arcodesdk_central_fragment, because the
		// scan fragment and the overlays are placed into it later.
		setContentView(_R_layout_arcodesdk_activity);

		// Allow up to 60 seconds for the start page to load
		super.setIntegerProperty("loadUrlTimeoutValue", 60000);

		// Starts the web app; GapViewClient.onPageFinished injects its globals once this page has
		// finished loading.
		super.loadUrl("file:///android_asset/www/index.html");		
	}

	public ARCodeSDK getSDK() {
		return this;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void fixJellyBeanIssues() {

		System.out.println(appView.toString());
		try {
			appView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			appView.getSettings().setAllowFileAccessFromFileURLs(false);
		} catch (NullPointerException npe) {
			System.out.println(npe.toString());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds the scan fragment at most once, guarded by _scanFragment, creating the application
	 * object and the state machine first if they are still missing.
	 */
	private void createScanFragment() {
		// we need the scan fragment to present the AR pipeline
		if ( _scanFragment == null ) {

			if ( app == null )
				app = new ARCodeApplication(this);

			if ( stateMachine == null ) {		
				stateMachine = createARStateMachine(app);
			}

			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			ARScanFragment scanFragment = new ARScanFragment();
			scanFragment.setARTrackingMobileDelegate(this);
			// replace removes whatever is already in the central container, so the scan fragment
			// becomes the bottom layer that overlays are added on top of; commitAllowingStateLoss
			// lets the commit go through even after the activity state has been saved.
			t.replace(_R_id_central_fragment, scanFragment);
			t.commitAllowingStateLoss();

			// Options that arrived before the fragment existed are replayed now, with no plugin
			// argument.
			if ( currentAROptions != null ) {
				scanFragment.arPluginSetOptions(null, currentAROptions);
			}

			_scanFragment = scanFragment;
			app.setAR(scanFragment);

			// Screenshot requests queued by screenshot() are all answered with the same bitmap
			// data when the fragment delivers one; the queue is then emptied, so each listener
			// runs once.
			_scanFragment.setBitmapListener(new ARBitmapListener() {
				@Override
				public void run() {

					for ( ARBitmapListener listener : screenshot_listeners ) {
						listener.setData(_data);
						listener.run();
					}

					screenshot_listeners.clear();
				}
			});

			// Tracking changes go straight to the delegate and are dropped when no delegate is
			// set.
			_scanFragment.setTrackingListener(new ARBooleanListener() {				
				@Override
				public void run() {
					if ( _arcodesdkDelegate != null )
						_arcodesdkDelegate.arcodesdk_OnTrackingChanged(_data);						
				}
			});
		}		
	}

	/**
	 * Hook for subclasses to supply their own state machine; it is called once, after the
	 * application object exists.
	 */
	protected ARStateMachine createARStateMachine(ARCodeApplication app) {
		return new ARStateMachine(app);
	}

	/**
	 * The transaction is deferred until the application object reports AR ready, and it uses add
	 * rather than replace, so the scan fragment stays underneath the overlay.
	 */
	public void addOverlayFragment(final Fragment ovFragment) {

		app.whenARReady(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction t = getSupportFragmentManager().beginTransaction();
				t.add(_R_id_central_fragment, ovFragment);
				t.commitAllowingStateLoss();
			}
		});
	}

	public ARCodeApplication getARCodeApplication() {
		return app;
	}

	/**
	 * Registers the native plugins with PhoneGap's plugin manager and hands them to the
	 * application object. It also makes this activity the AR plugin's delegate, so plugin events
	 * arrive in the arPlugin... methods below.
	 */
	private void initARStuff() {

		LocalizedMessage.mAppView = appView;

		if ( app == null )
			app = new ARCodeApplication(this);

		//Inject native plugins
		NativeInformer ni = (NativeInformer) pluginManager.addPlugin("com.norrelin.pgplugins.NativeInformer", NativeInformer.class);
		SeacARPlugin arplugin = (SeacARPlugin) pluginManager.addPlugin("it.norrelin.arcodesdkInternal.SeacARPlugin", SeacARPlugin.class);
		DialoguePlugin diaplugin = (DialoguePlugin) pluginManager.addPlugin("it.norrelin.arcodesdkInternal.DialoguePlugin", DialoguePlugin.class);
		Notification notif = (Notification) pluginManager.addPlugin("com.phonegap.Notification", Notification.class);
		arplugin.delegate = this;

		app.setARPlugin(arplugin);
		app.setNativeInformer(ni);
		app.setDialogue(diaplugin);
		app.setNotification(notif);

		if (ni == null) {
			System.out.println("NO Native informer!");
		}
		else {
			// Register a callback that is called as soon as localization is ready
			ni.registerCB(new Runnable() {
				@Override
				public void run() {

					app.getARI().getMessages(new DialogueRunnable() {
						@Override
						public void run() {
							app.getTextManager().setSCoreMessages(_objectData);

							app.getARI().getPreferredLanguage(new DialogueRunnable() {
								@Override
								public void run() {
									if ( _objectData.has("result") )
										try {
											app.getTextManager().setSCorePreferredLanguage(_objectData.getString("result"));
											// Build the scan fragment once the preferred language is known
											createScanFragment();
										} catch (JSONException e) {
											e.printStackTrace();
										}
								}
							});
						}
					});					
				}
			}, "localization_ready");

		}
	}

	@Override
	public void init() {
		// super.init runs first because every later step here uses appView.
		super.init();

		//Set the GapViewClient used
		setWebViewClient(appView, new GapViewClient(this));

		// From Jelly Bean on, file-scheme pages may read neither other origins nor other files
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			fixJellyBeanIssues();
		}

		LocalizedMessage.mAppView = appView;

		// Inform the WebApp that it's safe to call window.waitPhoneGap
		System.out.println("SLIM: waitPhoneGap");
		appView.loadUrl("javascript:window.waitPhoneGap = true;");

		//Set AR stuff
		initARStuff();

	}

	@Override
	public void onDestroy() {
		// Sends the web layer a controllerFinished event when the plugin exists, then
		// deinitializes VideoTexture's static state. It reads app, which is set once init has run.
		super.onDestroy();

		// Tell the web app that the controller is finished
		if (app.getARPlugin() != null) {
			app.getARPlugin().triggerEventWithType("controllerFinished");
		}

		VideoTexture.deInitStatic();
	}

	/**
	 * Hook for subclasses to rewrite the AR options passed through arPluginFilterOptions; by
	 * default the options come back unchanged.
	 */
	public JSONObject filterOptions(JSONObject opts) {
		return opts;
	}

	@Override
	public void controllerFinished() {
	}

	@Override
	public void finishedInit() {
		// One of the readiness signals counted by initCount.
		initCount--;
		if ( initCount == 0 )
			callInitedHandler();
	}

	private void callInitedHandler() {
		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnSDKInited(this);
	}

	@Override
	public void mainViewDidLoad(MyARActivity arg0) {
		initCount--;
		if ( initCount == 0 )
			callInitedHandler();
	}

	@Override
	public void mainViewDidLoad(MyARFragment arg0) {
		initCount--;
		if ( initCount == 0 )
			callInitedHandler();
	}

	@Override
	public void notifyAREventWithContentId(AREventType type, String contentId) {
		// Content-id events go straight to the web plugin and reach neither the delegate nor the
		// scan fragment.
		app.getARPlugin().notifyAREventWithContentId(type, contentId);
	}

	@Override
	public void notifyAREventWithData(AREventType type, JSONObject data) {

		// consumed stays false when there is no delegate, so the event then goes on to the plugin
		// and the scan fragment.
		boolean consumed = false;
		JSONArray outcomes = null;

		if ( _arcodesdkDelegate != null ) {

			// Three event types reach the delegate. Code recognition passes the "codes" array,
			// single campaign recognition wraps the data object in a one-element array, and multi
			// recognition passes "multipleData"; when the expected array is missing, the delegate
			// is skipped.
			switch ( type ) {
			case AR_CODESRECOGNIZED:
				outcomes = data.optJSONArray("codes");
				if ( outcomes != null )
					consumed = _arcodesdkDelegate.arcodesdk_OnCodesRecognition(outcomes);				
				break;
			case AR_CAMPAIGNRECOGNIZED:
				outcomes = new JSONArray();
				outcomes.put(data);
				consumed = _arcodesdkDelegate.arcodesdk_OnImageRecognition(outcomes);								
				break;
			case AR_CAMPAIGNRECOGNIZED_MULTI:
				outcomes = data.optJSONArray("multipleData");
				if ( outcomes != null )
					consumed = _arcodesdkDelegate.arcodesdk_OnImageRecognition(outcomes);
				break;
			default:
				break;
			}

		}

		// Only events the delegate did not consume go on to the web plugin and the scan fragment,
		// so a delegate that returns true keeps, for example, a recognized campaign away from the
		// default overlay.
		if ( !consumed ) {		
			app.getARPlugin().notifyAREventWithData(type, data);

			if ( _scanFragment != null )
				_scanFragment.internalNotifyAREventWithData(type, data);				
		}
	}

	/**
	 * Pending callbacks for asynchronous requests: a request method fills each list, and the
	 * matching callback runs the listeners and then clears the list.
	 */
	private ArrayList<ARJSONArrayListener> getAvailableCampaignList_listeners = new ArrayList<ARJSONArrayListener>();
	private ArrayList<ARJSONArrayListener> getAvailableCountries_listeners = new ArrayList<ARJSONArrayListener>();
	private ArrayList<ARBitmapListener> screenshot_listeners = new ArrayList<ARBitmapListener>();

	@Override
	public void arPluginHasNewAvailableCampaigns(SeacARPlugin plugin, JSONArray campaigns) {

		// Every listener queued since the last reply gets the same array; for example, two calls
		// to getAvailableCampaignList made before the reply both receive it.
		for ( ARJSONArrayListener listener : getAvailableCampaignList_listeners ) {
			listener.setData(campaigns);
			listener.run();
		}

		getAvailableCampaignList_listeners.clear();
	}

	@Override
	public void arPluginHasNewAvailableCountries(SeacARPlugin plugin, JSONArray countries) {

		for (ARJSONArrayListener listener : getAvailableCountries_listeners) {
			listener.setData(countries);
			listener.run();
		}
		getAvailableCountries_listeners.clear();

	}

	@Override
	public void arPluginHasNewFeaturedCampaign(SeacARPlugin plugin, JSONObject featuredCampaign) {
		// Not used
	}

	@Override
	public void arPluginHasAccountInformation(SeacARPlugin plugin, JSONObject accountInfo) {
		// Not used
	}

	@Override
	public void arPluginHasUpdatedCategories(SeacARPlugin plugin, JSONArray categories) {
		// Not used
	}

	@Override
	public void arPluginRegisteredUserCategories(SeacARPlugin plugin) {
		// Not used
	}

	@Override
	public void arPluginNetworkError(SeacARPlugin plugin, boolean showMessage) {

		// Network errors whose showMessage flag is false are ignored here.
		if ( showMessage )
			showNetworkErrorMessage();
	}

	private void showNetworkErrorMessage() {

		// A new dialog is built only when none is held or the held one is no longer showing, so at
		// most one error dialog is visible at a time.
		if ( netErrorDialog == null || !netErrorDialog.isShowing() ) {

			//Fetch localizable text
			TextManager tm = app.getTextManager();		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(tm.localizedMessage("share.alert.connectionError.title"));
			builder.setMessage(tm.localizedMessage("share.alert.connectionError.message"));
			builder.setPositiveButton(tm.localizedMessage("OK.button"), new DialogInterface.OnClickListener() {							
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
					// Clearing the reference lets the next network error show a fresh dialog.
					netErrorDialog = null;
				}
			});

			// Create the AlertDialog object and show it
			netErrorDialog = builder.create();
			netErrorDialog.show();
		}
	}

	@Override
	public void arPluginSetBadgeForSection(SeacARPlugin plugin, int badgeNumber, String sectionName) {
		// Not used
	}

	@Override
	public void arPluginNotifyGPSAuthError(SeacARPlugin plugin) {

		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnGPSError();
	}

	@Override
	public void arPluginNotifyDownloadStop(SeacARPlugin plugin, String campaignId) {
		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnDownloadStop(campaignId);
	}

	@Override
	public void arPluginInited(SeacARPlugin plugin) {
		// Nothing to do
	}

	@Override
	public void arPluginSetOptions(SeacARPlugin plugin, JSONObject opts) {
		// Stored so that a scan fragment created afterwards starts with the newest options, and
		// forwarded now if the fragment already exists.
		currentAROptions = opts;

		if ( _scanFragment != null )
			_scanFragment.arPluginSetOptions(plugin, opts);
	}

	@Override
	public void arPluginShowProgress(SeacARPlugin plugin, double progress) {
		// Progress updates go both to the fragment's own display and to the delegate.
		if ( _scanFragment != null )
			_scanFragment.arPluginShowProgress(plugin, progress);

		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnDownloadProgress(progress);
	}

	@Override
	public void arPluginHideProgress(SeacARPlugin plugin) {
		if ( _scanFragment != null )
			_scanFragment.arPluginHideProgress(plugin);
	}

	@Override
	public void arPluginShowURL(SeacARPlugin plugin, final String url,
			final boolean fs, final boolean transparent,
			final boolean allowLandscape, final boolean forceLandscape) {
		if ( _scanFragment != null )
			_scanFragment.arPluginShowURL(plugin, url, fs, transparent,allowLandscape, forceLandscape);
	}

	@Override
	public void arPluginShowBundleURL(SeacARPlugin plugin, String url,
			final boolean fs, String queryString, boolean transparent, boolean allowLandscape, boolean forceLandscape) {
		if ( _scanFragment != null )
			_scanFragment.arPluginShowBundleURL(plugin, url, fs, queryString, transparent, allowLandscape, forceLandscape);
	}

	@Override
	public void arPluginShowHTML(SeacARPlugin plugin, String baseUrl, final boolean fs,
			String htmlString, boolean transparent, boolean noBounce,
			boolean isYoutube, boolean allowLandscape, boolean forceLandscape) {		
		if ( _scanFragment != null )
			_scanFragment.arPluginShowHTML(plugin, baseUrl, fs, htmlString, transparent, noBounce, isYoutube, allowLandscape, forceLandscape);
	}

	@Override
	public void arPluginSendEventToOverlay(SeacARPlugin plugin,
			String eventName, JSONObject params) {
		if ( _scanFragment != null )
			_scanFragment.arPluginSendEventToOverlay(plugin, eventName, params);

		// Manually propagate also these info
		if ( eventName.equals("eventStartDownload") && _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnDownloadStart(params.optString("campaignId"));
	}

	@Override
	public void arPluginShowVideoPlayerURL(SeacARPlugin plugin, String url) {		
		if ( _scanFragment != null )
			_scanFragment.arPluginShowVideoPlayerURL(plugin, url);		
	}

	@Override
	public void arPluginShowVideoPlayerPath(SeacARPlugin plugin, String path) {		
		if ( _scanFragment != null )
			_scanFragment.arPluginShowVideoPlayerPath(plugin, path);	
	}

	@Override
	public void arPluginShowInputBox(SeacARPlugin seacARPlugin, String value) {
		// nothing to do here
	}

	// State machine methods implementation, override here (or in your subclass) the layout resources

	public View createStateViewForStart(ViewGroup root) {
		// Inflated with attachToRoot false, so the caller decides when to add the view and root
		// only supplies layout parameters; subclasses can override these factories to use other
		// layouts.
		return getLayoutInflater().inflate(_R_layout_arcodesdk_overlay_subview_start, root, false);
	}

	public View createStateViewForFound(ViewGroup root) {
		return getLayoutInflater().inflate(_R_layout_arcodesdk_overlay_subview_found, root, false);
	}

	public View createStateViewForNotFound(ViewGroup root) {
		return getLayoutInflater().inflate(_R_layout_arcodesdk_overlay_subview_notfound, root, false);
	}

	public View createStateViewForNetError(ViewGroup root) {
		return getLayoutInflater().inflate(_R_layout_arcodesdk_overlay_subview_neterror, root, false);
	}

	/**
	 * Builds a pager with one page per campaign through ARDisambiguationAdapter, plus a
	 * PageIndicator that fills the indicator container with page_indicator_element views and
	 * follows page changes.
	 */
	public View createDisambiguationView(ViewGroup root, JSONArray campaigns) {

		View v = getLayoutInflater().inflate(_R_layout_arcodesdk_overlay_subview_disambiguation, root, false);

		ViewPager vp = (ViewPager)v.findViewById(_R_id_arcodesdk_disambiguation_view_pager);
		vp.setAdapter(new ARDisambiguationAdapter(campaigns, app, this));
		vp.setOnPageChangeListener(new PageIndicator( (ViewGroup)v.findViewById(_R_id_arcodesdk_disambiguation_page_indicator), vp, _R_layout_arcodesdk_page_indicator_element ) );

		return v;
	}

	/**
	 * Called by the adapter for each campaign page. The button's text, its click handler on the
	 * adapter and its background all depend on the downloaded and toUpdate flags.
	 */
	public View createDisambiguationPage(JSONObject campaign, ViewGroup container, ARDisambiguationAdapter arDisambiguationAdapter) {

		LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(_R_layout_arcodesdk_overlay_subview_disambiguation_page, container, false);

		String title = campaign.optString("title");
		String author = campaign.optString("author");
		String marker = campaign.optString("marker");
		boolean downloaded = campaign.optBoolean("downloaded");
		boolean toUpdate = campaign.optBoolean("toUpdate");

		TextManager tm = app.getTextManager();

		TextView titleTv = (TextView)v.findViewById(_R_id_arcodesdk_amb_camp_title);
		TextView authorTv = (TextView)v.findViewById(_R_id_arcodesdk_amb_camp_author);
		ImageView markerIv = (ImageView)v.findViewById(_R_id_arcodesdk_amb_camp_marker);
		View button = v.findViewById(_R_id_arcodesdk_amb_camp_button);

		//AQuery
		AQuery aq = new AQuery(v);

		if ( marker != null ) {
			ImageOptions opts = new ImageOptions();
			opts.fileCache = true;
			opts.memCache = true;
			opts.animation = AQuery.FADE_IN;
			// The marker image loads asynchronously with memory and file caching and fades in when
			// it arrives.
			aq.id(markerIv).image(marker, opts);
		}

		if ( title != null )
			aq.id(titleTv).text(title);

		if ( author != null )
			aq.id(authorTv).text(author);

		// There are three cases: downloaded and toUpdate shows update, downloaded alone shows
		// launch, and not downloaded shows download. For example,
		// {"downloaded":true,"toUpdate":false} gets the launch text and calls clickedLaunch;
		// missing flags read as false, so a bare campaign shows download.
		if ( downloaded ) {
			if (toUpdate) {
				aq.id(button).text(tm.localizedMessage("button.update"));								
				aq.id(button).clicked(arDisambiguationAdapter, "clickedUpdate");
				// A background drawable is applied only when its name resolved to a nonzero id, so
				// an app without these drawables keeps the layout's own background.
				if ( _R_drawable_arcodesdk_disambiguation_btn_update_background > 0 )
					button.setBackgroundResource(_R_drawable_arcodesdk_disambiguation_btn_update_background);
			}
			else {
				aq.id(button).text(tm.localizedMessage("button.launch"));
				aq.id(button).clicked(arDisambiguationAdapter, "clickedLaunch");
				if ( _R_drawable_arcodesdk_disambiguation_btn_launch_background > 0 )
					button.setBackgroundResource(_R_drawable_arcodesdk_disambiguation_btn_launch_background);
			}
		}
		else {

			aq.id(button).text(tm.localizedMessage("button.download"));
			aq.id(button).clicked(arDisambiguationAdapter, "clickedDownload");	
			if ( _R_drawable_arcodesdk_disambiguation_btn_download_background > 0 )
				button.setBackgroundResource(_R_drawable_arcodesdk_disambiguation_btn_download_background);
		}

		return v;
	}
	
	public View createOverlayView(LayoutInflater inflater, ViewGroup container) {
		// Inflated with a null parent, so layout parameters on the layout's root element are not
		// applied here.
		return inflater.inflate(_R_layout_arcodesdk_overlay_layout, null);
	}

	//ARCodeSDK implementation

	@Override
	public void getAvailableCampaignList(final ARJSONArrayListener listener) {

		// The listener runs when arPluginHasNewAvailableCampaigns delivers the refreshed list.
		getAvailableCampaignList_listeners.add(listener);

		app.getARI().updateAvailableCampaignList();
	}

	@Override
	public void isCampaignDownloaded(JSONObject campaign, final ARBooleanListener listener) {
		// The campaign is identified by its campaignId and adv_id; the reply's "result" is read
		// with optBoolean, so a missing result reports false.
		app.getARI().isCampaignDownloaded(campaign.optString("campaignId"), campaign.optInt("adv_id"), new DialogueRunnable() {
			@Override
			public void run() {
				listener.setData(_objectData.optBoolean("result"));
				listener.run();
			}
		});
	}

	@Override
	public void getDownloadedCampaigns(final ARJSONArrayListener listener) {
		app.getARI().getDownloadedCampaigns(new DialogueRunnable() {
			@Override
			public void run() {
				listener.setData(_arrayData);
				listener.run();
			}
		});
	}

	@Override
	public void getDataURLS(JSONObject campaign, final ARJSONArrayListener listener) {
		app.getARI().getDataURLS(campaign, new DialogueRunnable() {
			@Override
			public void run() {
				listener.setData(_arrayData);
				listener.run();
			}
		});
	}

	@Override
	public void getAvailableCountries(final ARJSONArrayListener listener) {
		// Same queue-then-refresh pattern as getAvailableCampaignList, answered by
		// arPluginHasNewAvailableCountries.
		getAvailableCountries_listeners.add(listener);
		app.getARI().updateAvailableCountries();
	}

	@Override
	public void getPreferredLocation(final ARStringListener listener) {

		app.getARI().getPreferredLocation(new DialogueRunnable() {
			@Override
			public void run() {
				listener.setData(_objectData.optString("result"));
				listener.run();
			}
		});
	}

	@Override
	public void screenshot(final ARBitmapListener listener) {
		screenshot_listeners.add(listener);
		// Needs the scan fragment to exist, which is the case only after the localization chain in
		// initARStuff has finished.
		_scanFragment.takeScreenshot();
	}

	@Override
	public void downloadCampaign(JSONObject campaign) {

		// The "extraData" object is sent when present; otherwise the whole campaign object is sent
		// as the extra data.
		JSONObject ed = campaign.optJSONObject("extraData");
		if ( ed == null )
			ed = campaign;

		app.getARI().downloadCampaign(campaign.optString("campaignId"), campaign.optString("campaign"), ed);
	}

	@Override
	public void cancelDownload(JSONObject campaign) {

		app.getARI().cancelDownload(campaign.optString("campaignId"));
	}

	@Override
	public void launchCampaign(JSONObject campaign) {

		app.getARI().launchCampaign(campaign.optString("campaignId"));
	}

	@Override
	public void removeCampaign(JSONObject campaign) {

		app.getARI().removeSingleCampaign(campaign.optString("campaignId"));
	}

	@Override
	public void cancelDownloadById(String campaignId) {
		app.getARI().cancelDownload(campaignId);
	}

	@Override
	public void launchCampaignById(String campaignId) {
		app.getARI().launchCampaign(campaignId);
	}

	@Override
	public void removeCampaignById(String campaignId) {
		app.getARI().removeSingleCampaign(campaignId);
	}

	@Override
	public void searchNow() {
		app.getARI().deactivateCurrentTarget();
	}

	@Override
	public void setPreferredLocation(String code) {
		app.getARI().setPreferredLocation(code);
	}

	@Override
	public void setARCodeSDKDelegate(ARCodeSDKDelegate delegate) {
		// The delegate may be null; every path that calls it checks first, so setting null stops
		// delegate callbacks.
		_arcodesdkDelegate = delegate;		
	}

	@Override
	public void arPluginWantsToShare(SeacARPlugin seacARPlugin,	JSONObject options) {
		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnWantsToShare(options);
	}

	@Override
	public void arPluginGoToStore(SeacARPlugin seacARPlugin) {
		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnGoToStore();
	}

	@Override
	public void arPluginSaveImageToLibrary(SeacARPlugin seacARPlugin, String filepath) {
		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnSaveImageToLibrary(filepath);
	}

	@Override
	public void arPluginNotifyAnalytics(String category, String action,	String label, long value) {
		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnAnalytics(category, action, label, value);
	}

	@Override
	public void arPluginSetGUIVisible(SeacARPlugin seacARPlugin, boolean visible) {
		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnGUIVisible(visible);
	}

	@Override
	public void arPluginHandleSpecialURL(SeacARPlugin seacARPlugin, String scheme, String command, String params) {
		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnSpecialURL(scheme, command, params);
	}

	@Override
	public JSONObject arPluginFilterOptions(SeacARPlugin plugin, JSONObject opts) {
		return filterOptions(opts);
	}

	@Override
	public JSONObject arPluginGetBackendConfiguration(SeacARPlugin seacARPlugin) {
		// By default, we have no backend to be chosen
		return getBackendConfiguration();
	}

	// Override here to change the initial backend configuration
	protected JSONObject getBackendConfiguration() {
		return null;
	}

	@Override
	public void getCurrentCampaign(final ARJSONArrayListener listener) {
		app.getARI().getCurrentCampaignMetadata(new DialogueRunnable() {			
			@Override
			public void run() {
				// The single metadata object is wrapped in a one-element array to fit the array
				// listener.
				JSONArray a = new JSONArray();
				a.put(_objectData);
				listener.setData(a);
				listener.run();
			}
		});		
	}	
	@Override
	public void arPluginShowHorizontalGallery(SeacARPlugin seacARPlugin, JSONObject options) {
		
		// The options travel as a JSON string under the "options" extra, because an Intent cannot
		// carry a JSONObject directly.
		Intent intent = new Intent(getApplicationContext(), HorizontalGalleryActivity.class);
		intent.putExtra("options", options.toString());
		startActivity(intent);
	}

	@Override
	public void arPluginShowVerticalGallery(SeacARPlugin seacARPlugin, JSONObject options) {
		Intent intent = new Intent(getApplicationContext(), VerticalGalleryActivity.class);
		intent.putExtra("options", options.toString());
		startActivity(intent);
	}  
	
	@Override
	public void arPluginShowContinuousHorizontalGallery(SeacARPlugin seacARPlugin, JSONObject options) {
	
		// Continuous is not handled
		arPluginShowHorizontalGallery(seacARPlugin, options);		
	}

	@Override
	public void arPluginShowContinuousVerticalGallery(SeacARPlugin seacARPlugin, JSONObject options) {

		// Continuous is not handled
		arPluginShowVerticalGallery(seacARPlugin, options);
		
	}

	/**
	 * Forwards overlay state names to the delegate when one is set.
	 */
	public void overlayStateChanged(String stateName) {
		if ( _arcodesdkDelegate != null )
			_arcodesdkDelegate.arcodesdk_OnOverlayStateChange(stateName);
	}

	/**
	 * Overridable factory for the intent that opens ARWebActivity.
	 */
	public Intent getWebIntent() {
		return new Intent(getApplicationContext(), ARWebActivity.class);
	}

	/**
	 * Overridable factory for the overlay GUI; the default is an ARScanOverlayFragment.
	 */
	public ARStateMachineGUI createStateMachineGUI() {
		return new ARScanOverlayFragment();
	}
}
