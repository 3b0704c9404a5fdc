/*
 * Drives the SDK's launcher activity under Robolectric, with the test playing both the web page
 * and the AR engine. Plugin calls and page answers go in through AppHarness. The test then checks
 * what reaches the delegate, the listeners and the JavaScript sent to the page. A dynamic-proxy
 * delegate records every call into log, and listeners built by arrays record into got. JUnit makes
 * a new instance for each test, so both lists start empty. Most tests begin from started(), which
 * finishes localization before the recording delegate is set, so log holds only what follows
 * start-up.
 */
package it.norrelin.arcodesdk;

import static com.norrelin.artrackingmobile.ARTrackingMobile.AREventType.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrelin.artrackingmobile.ARTrackingMobile.ARView;
import com.norrelin.deacode.AppHarness;
import com.norrelin.deacode.R;
import com.norrelin.deacode.RecordingWebView;
import com.phonegap.api.PluginResult.Status;

import it.norrelin.arcodesdkInternal.ARScanFragment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SDK (ARCodeSDK) run from the launcher, the tests playing the web app and the AR engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ARCodeSDKTest {

	/**
	 * Localized messages keyed by language, in the JSON form the page answers getMessages with;
	 * the '*' marks around the title are expected to be stripped when shown on screen.
	 */
	private static final String MESSAGES = "{it:{'scan.start.title':'*Inquadra*'}}";
	private final List<String> log = new ArrayList<>();
	private final List<String> got = new ArrayList<>();
	/**
	 * Value the proxy returns from any boolean delegate method; the recognition test flips it to
	 * decide whether the delegate consumes an event.
	 */
	private boolean consume;

	/** A delegate that logs each call as Name[args] and answers recognitions with consume. */
	private ARCodeSDKDelegate delegate() {
		// Every ARCodeSDKDelegate method lands in this handler. The name loses its arcodesdk_
		// prefix and gains the arguments as Arrays.toString prints them, so OnDownloadStart("c1")
		// logs OnDownloadStart[c1] and a no-argument call logs just its name. Boolean methods
		// answer consume, and all other methods get null.
		return (ARCodeSDKDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ARCodeSDKDelegate.class }, (p, m, a) -> {
					log.add(m.getName().replace("arcodesdk_", "") + (a == null ? "" : Arrays.toString(a)));
					return m.getReturnType() == boolean.class ? consume : null;
				});
	}

	/**
	 * Launches with the Italian messages and "it" as preferred language, then installs the
	 * recording delegate.
	 */
	private AppHarness started() throws Exception {
		AppHarness h = AppHarness.started(new JSONObject(MESSAGES), "it");
		h.activity.setARCodeSDKDelegate(delegate());
		return h;
	}

	/**
	 * Listener that records its name followed by the JSON array it received, e.g.
	 * a[{"campaignId":"c1"}].
	 */
	private ARJSONArrayListener arrays(String name) {
		return new ARJSONArrayListener() {
			public void run() { got.add(name + _data); }
		};
	}

	private static JSONObject json(String s) throws Exception {
		return new JSONObject(s);
	}

	@Test
	public void startUpLocalizesTheOverlayAndTellsTheDelegateOnceTheEngineIsReady() throws Exception {
		// Built without started() so the test itself plays the localization handshake:
		// informNative makes the launcher ask the page for messages, then for the preferred
		// language.
		AppHarness h = new AppHarness();
		h.activity.setARCodeSDKDelegate(delegate());
		h.exec("NativeInformer", "informNative", json("{info:'localization_ready'}"));
		assertTrue(h.lastJs().contains("SCore.sdk.getMessages(function(result)"));
		h.answer(json(MESSAGES));
		assertTrue(h.lastJs().contains("SCore.sdk.getPreferredLanguage(function(result)"));
		// No AR view exists between the two answers; it appears only once the language answer
		// arrives.
		assertNull(h.activity.getARCodeApplication().getAR());
		h.answer(json("{result:'it'}"));

		assertEquals("*Inquadra*", h.activity.getARCodeApplication().getTextManager().localizedMessage("scan.start.title"));
		assertTrue(h.activity.getARCodeApplication().getAR() instanceof ARScanFragment);
		ArrayList<View> shown = new ArrayList<>();
		h.activity.findViewById(R.id.arcodesdk_central_fragment).findViewsWithText(shown, "Inquadra", View.FIND_VIEWS_WITH_TEXT);
		assertEquals("Inquadra", ((TextView) shown.get(0)).getText().toString()); // '*' stripped
		// A frequency of exactly 1 checks that the delegate hears of start-up once, with the
		// activity as its argument.
		assertEquals(1, Collections.frequency(log, "OnSDKInited[" + h.activity + "]"));
		// the bundled page loads, but file-scheme pages read no other origin or file
		assertTrue(h.js().contains("file:///android_asset/www/index.html"));
		WebSettings web = h.activity.appView.getSettings();
		assertFalse(web.getAllowUniversalAccessFromFileURLs() || web.getAllowFileAccessFromFileURLs());
	}

	@Test
	public void campaignAndCountryListsReachEveryWaitingListenerOnce() throws Exception {
		AppHarness h = started();
		// Two listeners registered before any answer both wait on one campaign-list update. Both
		// receive the c1 list. The second reply, an empty list, must reach nobody, which the exact
		// contents of got prove.
		h.activity.getAvailableCampaignList(arrays("a"));
		h.activity.getAvailableCampaignList(arrays("b"));
		assertTrue(h.lastJs().contains("SCore.sdk.updateAvailableCampaignList()"));
		h.activity.getAvailableCountries(arrays("c"));
		assertTrue(h.lastJs().contains("SCore.sdk.updateAvailableCountries()"));
		h.exec("SeacARPlugin", "setAvailableCampaignList", json("{data:[{campaignId:'c1'}]}"));
		h.exec("SeacARPlugin", "setAvailableCampaignList", json("{data:[]}"));
		h.exec("SeacARPlugin", "setCountryList", json("{data:['IT']}"));
		assertEquals(List.of("a[{\"campaignId\":\"c1\"}]", "b[{\"campaignId\":\"c1\"}]", "c[\"IT\"]"), got);
	}

	@Test
	public void queriesSendTheirArgumentsAndListenersGetThePagesAnswers() throws Exception {
		AppHarness h = started();
		JSONObject c = json("{campaignId:'c1',adv_id:7}");
		// back to back, before any answer: each request keeps its own listener
		h.activity.getDownloadedCampaigns(arrays("downloaded"));
		h.activity.isCampaignDownloaded(c, new ARBooleanListener() {
			public void run() { got.add("isDownloaded " + _data); }
		});
		h.activity.getDataURLS(c, arrays("urls"));
		h.activity.getPreferredLocation(new ARStringListener() {
			public void run() { got.add("location " + _data); }
		});
		h.activity.getCurrentCampaign(arrays("current"));
		// Answers come in a different order from the requests, and each is matched by its own
		// request's text. isCampaignDownloaded sends campaignId and adv_id, while getDataURLS
		// sends the whole campaign object.
		h.answer("isCampaignDownloaded(\"c1\", 7, function", json("{result:true}"));
		h.answer("getDownloadedCampaigns(function", json("{a:[1]}").get("a"));
		h.answer("getDataURLS(" + c + ", function", json("{a:['u']}").get("a"));
		h.answer("getPreferredLocation(function", json("{result:'IT'}"));
		h.answer("getCurrentCampaignMetadata(function", c);
		assertEquals(List.of("isDownloaded true", "downloaded[1]", "urls[\"u\"]", "location IT", "current[" + c + "]"), got);
	}

	@Test
	public void commandsSendTheirCallsWithTheirArguments() throws Exception {
		AppHarness h = started();
		JSONObject c = json("{campaignId:'c1',campaign:'Shoes',extraData:{size:42}}");
		JSONObject plain = json("{campaignId:'c2',campaign:'Hats'}");
		ARCodeSDK sdk = h.activity;
		// commands[i] must produce calls[i], and both arrays hold ten entries in matching order.
		// downloadCampaign sends extraData when present, else the whole campaign object.
		// removeCampaign maps to removeSingleCampaign, and the scan button sends
		// deactivateCurrentTarget.
		Runnable[] commands = { () -> sdk.downloadCampaign(c), () -> sdk.downloadCampaign(plain),
				() -> sdk.cancelDownload(c), () -> sdk.launchCampaign(c), () -> sdk.removeCampaign(c),
				() -> sdk.cancelDownloadById("c3"), () -> sdk.launchCampaignById("c3"),
				() -> sdk.removeCampaignById("c3"), () -> sdk.setPreferredLocation("IT"),
				() -> h.activity.findViewById(R.id.btn_scan).performClick() };
		String[] calls = { "downloadCampaign(\"c1\", \"Shoes\", {\"size\":42})",
				"downloadCampaign(\"c2\", \"Hats\", " + plain + ")", "cancelDownload(\"c1\")",
				"launchCampaign(\"c1\")", "removeSingleCampaign(\"c1\")", "cancelDownload(\"c3\")",
				"launchCampaign(\"c3\")", "removeSingleCampaign(\"c3\")", "setPreferredLocation(\"IT\")",
				"deactivateCurrentTarget()" };
		for (int i = 0; i < calls.length; i++) {
			commands[i].run();
			// Each call must end with the trailing ", 0 )" argument; the assertion message prints
			// the actual JS on failure.
			assertTrue(h.lastJs(), h.lastJs().contains("SCore.sdk." + calls[i] + ", 0 )"));
		}
	}

	@Test
	public void pageNoticesReachTheDelegateWithTheirValues() throws Exception {
		AppHarness h = started();
		// eventStartDownload gives two delegate calls: the overlay state Found, then
		// OnDownloadStart. showProgress 0.25 becomes 25 on the bar and 0.25 for the delegate.
		h.exec("SeacARPlugin", "sendEventToOverlayController", json("{eventName:'eventStartDownload',params:{campaignId:'c1'}}"));
		h.exec("SeacARPlugin", "showProgress", json("{progress:0.25}"));
		assertEquals(25, ((ProgressBar) h.activity.findViewById(R.id.overlay_subview_progress_id)).getProgress());
		// shareContent without msg returns ERROR and logs nothing, so only the second share
		// appears in log.
		assertEquals(Status.ERROR, h.exec("SeacARPlugin", "shareContent", json("{}")).getStatus());
		h.exec("SeacARPlugin", "shareContent", json("{msg:'hi'}"));
		h.exec("SeacARPlugin", "notifyDownloadStop", json("{campaignId:'c1'}"));
		h.exec("SeacARPlugin", "trackEvent", json("{category:'cat',action:'act',label:'lab',value:3}"));
		h.exec("SeacARPlugin", "goToStore");
		h.exec("SeacARPlugin", "saveImageToLibrary", json("{filepath:'/p.png'}"));
		h.exec("SeacARPlugin", "setGUIVisible", json("{visible:false}"));
		h.exec("SeacARPlugin", "handleSpecialURL", json("{scheme:'ar',command:'open',params:'x=1'}"));
		h.exec("SeacARPlugin", "notifyGPSAuthorizationError");
		assertEquals(List.of("OnOverlayStateChange[Found]", "OnDownloadStart[c1]", "OnDownloadProgress[0.25]",
				"OnWantsToShare[{\"msg\":\"hi\"}]", "OnDownloadStop[c1]", "OnAnalytics[cat, act, lab, 3]",
				"OnGoToStore", "OnSaveImageToLibrary[/p.png]", "OnGUIVisible[false]",
				"OnSpecialURL[ar, open, x=1]", "OnGPSError"), log);
	}

	@Test
	public void recognitionsStopAtTheDelegateWhenItAnswersTrueElseReachThePage() throws Exception {
		AppHarness h = started();
		// Registers the page's event callback under the id 'events', so unconsumed events reach
		// the page as callbackSuccess calls on it.
		h.activity.pluginManager.exec("SeacARPlugin", "setEventListener", "events", "[]");
		JSONObject codes = json("{codes:['X1']}"), one = json("{campaignId:'c1'}");
		JSONObject multi = json("{multipleData:[{campaignId:'c1'},{campaignId:'c2'}]}");
		// Count of JS strings sent so far; if it is unchanged after three consumed recognitions,
		// none of them reached the page.
		int sent = h.js().size();
		consume = true;
		h.activity.notifyAREventWithData(AR_CODESRECOGNIZED, codes);
		h.activity.notifyAREventWithData(AR_CAMPAIGNRECOGNIZED, one);
		h.activity.notifyAREventWithData(AR_CAMPAIGNRECOGNIZED_MULTI, multi);
		assertEquals(sent, h.js().size());
		// trackingFound reaches the page even while consume is true, and is also logged as
		// OnTrackingChanged[true].
		h.activity.notifyAREventWithData(AR_TRACKINGFOUND, new JSONObject());
		assertEquals(event(h, "trackingFound", new JSONObject()), h.lastJs());
		// A single-campaign recognition reaches the delegate wrapped in a one-element array; a
		// multi recognition arrives as its multipleData array.
		assertEquals(List.of("OnCodesRecognition[[\"X1\"]]", "OnImageRecognition[[" + one + "]]",
				"OnImageRecognition[" + multi.get("multipleData") + "]", "OnTrackingChanged[true]"), log);

		// With consume false each recognition is still logged and also forwarded. That makes 8 log
		// entries: 4 from above, 3 recognitions and the tracking-lost change.
		consume = false;
		h.activity.notifyAREventWithData(AR_CODESRECOGNIZED, codes);
		assertEquals(event(h, "codesRecognized", codes), h.lastJs());
		h.activity.notifyAREventWithData(AR_CAMPAIGNRECOGNIZED, one);
		assertEquals(event(h, "campaignRecognized", one), h.lastJs());
		h.activity.notifyAREventWithData(AR_CAMPAIGNRECOGNIZED_MULTI, multi);
		assertEquals(event(h, "campaignRecognizedMulti", multi), h.lastJs());
		h.activity.notifyAREventWithData(AR_TRACKINGLOST, new JSONObject());
		assertEquals("OnTrackingChanged[false]", log.get(log.size() - 1));
		assertEquals(8, log.size());
	}

	/**
	 * Builds the exact JS the page receives for an event: type and data inside message, with
	 * keepCallback true so the 'events' callback stays registered.
	 */
	private static String event(AppHarness h, String type, JSONObject data) throws Exception {
		JSONObject message = new JSONObject().put("type", type).put("data", data);
		return "javascript:PhoneGap.callbackSuccess('events', {status:1,message:" + message + ",keepCallback:true});";
	}

	@Test
	public void screenshotIsNullUntilTrackedThenTheEnginesPixels() throws Exception {
		AppHarness h = started();
		List<Bitmap> shots = new ArrayList<>();
		ARBitmapListener listener = new ARBitmapListener() {
			public void run() { shots.add(_data); }
		};
		// Before tracking, the listener gets null at once, without idling the looper.
		h.activity.screenshot(listener);
		assertEquals(Collections.singletonList(null), shots);
		h.activity.notifyAREventWithData(AR_TRACKINGFOUND, new JSONObject());
		h.activity.screenshot(listener);
		// After tracking, the shot arrives asynchronously, so the main looper is idled before
		// comparing it with the engine view's size.
		AppHarness.idle();
		ARView engine = ((ARScanFragment) h.activity.getARCodeApplication().getAR()).getARView();
		assertEquals(2, shots.size());
		assertEquals(engine.getWidth(), shots.get(1).getWidth());
		assertEquals(engine.getHeight(), shots.get(1).getHeight());
		assertEquals(Color.BLACK, shots.get(1).getPixel(0, 0)); // the engine's black view
	}

	@Test
	public void overlayReportsEachStateItEnters() throws Exception {
		AppHarness h = started();
		// A 1 ms search slot makes NotFound follow the tap almost at once.
		h.exec("SeacARPlugin", "pushExternal", json("{options:{targetSearchSlot:1}}"));
		// the overlay fragment's view: support-v4 r7 wraps the view that onCreateView returns
		((View) h.activity.findViewById(R.id.overlay_layout_id).getParent()).performClick();
		assertEquals(List.of("OnOverlayStateChange[Searching]"), log);
		// NotFound comes from a timer, so the test waits for the second entry instead of asserting
		// right after the click.
		AppHarness.await(() -> log.size() >= 2);
		assertEquals(List.of("OnOverlayStateChange[Searching]", "OnOverlayStateChange[NotFound]"), log);
	}
}
