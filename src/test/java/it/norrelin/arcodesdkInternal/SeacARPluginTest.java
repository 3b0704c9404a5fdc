/*
 * Tests the SeacARPlugin bridge between the page and the AR engine, driving it through an
 * AppHarness activity. The page's listener is registered with callback id "ev", and each forwarded
 * engine event is checked as the exact javascript: URL the web view last loaded. Downloads go
 * against a local HTTP server. Engine calls are checked through the fields that the MyARFragment
 * stub records. The last test shows that a pushExternal sent before start-up is held and applied
 * once the engine exists.
 */
package it.norrelin.arcodesdkInternal;

import static com.norrelin.artrackingmobile.ARTrackingMobile.AREventType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;
import com.norrelin.deacode.AppHarness;
import com.norrelin.deacode.RecordingWebView;
import com.phonegap.api.PluginResult;
import com.phonegap.api.PluginResult.Status;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/** The page's event channel, downloads and the calls that reach the AR engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SeacARPluginTest {

	/**
	 * Starts the activity with an empty English string table and "en" as the language, so the AR
	 * engine exists before a test body runs.
	 */
	private static AppHarness started() throws Exception {
		return AppHarness.started(new JSONObject().put("en", new JSONObject()), "en");
	}

	private static PluginResult listen(AppHarness h) {
		// Registers callback id "ev" with no arguments; until this runs, engine events are not
		// sent to the page.
		return h.activity.pluginManager.exec("SeacARPlugin", "setEventListener", "ev", "[]");
	}

	/**
	 * Builds the statement the page gets for an event: status 1 is OK's position in
	 * PluginResult.Status, and keepCallback stays true so later events reuse "ev". For example,
	 * event("trackingFound", "{\"n\":2}") puts "data":{"n":2} after the type; a null data leaves
	 * out the data key.
	 */
	private static String event(String type, String data) {
		return "javascript:PhoneGap.callbackSuccess('ev', {status:1,message:{\"type\":\"" + type + "\""
				+ (data == null ? "" : ",\"data\":" + data) + "},keepCallback:true});";
	}

	/**
	 * The engine is the MyARFragment stub, whose public fields record every call the plugin makes.
	 */
	private static MyARFragment ar(AppHarness h) {
		return (MyARFragment) h.activity.getARCodeApplication().getAR();
	}

	@Test
	public void eventsReachThePageListener() throws Exception {
		AppHarness h = started();
		int sent = h.js().size();
		h.activity.notifyAREventWithData(AR_TRACKINGFOUND, new JSONObject());
		// No listener is registered yet, so the event is dropped rather than queued: nothing is
		// sent to the page.
		assertEquals(sent, h.js().size());
		PluginResult r = listen(h);
		// Registering answers at once with an "inited" event and keeps the callback open.
		assertEquals("{status:1,message:{\"type\":\"inited\"},keepCallback:true}", r.getJSONString());

		// Pairs of engine event and page-side name, read two at a time; several names differ from
		// the enum, such as AR_CONTENTSETTED giving "contentSet" and AR_PANO_FRAME_CHANGED giving
		// "framechanged".
		Object[] data = { AR_TARGETCHANGED, "targetChanged", AR_TRACKINGFOUND, "trackingFound", AR_TRACKINGLOST,
				"trackingLost", AR_CONTENTCOMPLETED, "contentCompleted", AR_CONTENTSETTED, "contentSet", AR_TOUCHMOVE,
				"contentTouchMove", AR_PANO_FRAME_CHANGED, "framechanged", AR_FULLSCREENCHANGED, "fullscreenchanged",
				AR_TEXTUREDRAGGED, "texturedragged", AR_CLOUDRECOGNIZED, "cloudRecognized", AR_ASPECTACTIVATED,
				"aspectactivated", AR_ASPECTDEACTIVATED, "aspectdeactivated", AR_DEVICE_SHAKE, "deviceshake" };
		for (int i = 0; i < data.length; i += 2) {
			// The data carries the pair's index, so each step checks that its own payload reached
			// the page.
			h.activity.notifyAREventWithData((AREventType) data[i], new JSONObject().put("n", i));
			assertEquals(event((String) data[i + 1], "{\"n\":" + i + "}"), h.lastJs());
		}
		// Gestures come through notifyAREventWithContentId, and their data is only the content id.
		Object[] gestures = { AR_TAP, "contentTap", AR_DOUBLETAP, "contentDoubleTap", AR_SWIPE_LEFT, "contentSwipeLeft",
				AR_SWIPE_RIGHT, "contentSwipeRight", AR_SWIPE_UP, "contentSwipeUp", AR_SWIPE_DOWN, "contentSwipeDown" };
		for (int i = 0; i < gestures.length; i += 2) {
			h.activity.notifyAREventWithContentId((AREventType) gestures[i], "c" + i);
			assertEquals(event((String) gestures[i + 1], "{\"contentId\":\"c" + i + "\"}"), h.lastJs());
		}
		sent = h.js().size();
		// Neither call is forwarded: an error event with data, or a data event such as
		// AR_TRACKINGFOUND sent with a content id.
		h.activity.notifyAREventWithData(AR_RECOGNITIONERROR, new JSONObject());
		h.activity.notifyAREventWithContentId(AR_TRACKINGFOUND, "c");
		assertEquals(sent, h.js().size());

		// Destroying the activity tells the page that the controller finished, with no data.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(h.activity);
		assertEquals(event("controllerFinished", null), h.lastJs());
	}

	@Test
	public void downloadDataFetchesIntoLocalFileAndTellsThePage() throws Exception {
		AppHarness h = started();
		listen(h);
		HttpServer server = AppHarness.serve("hello".getBytes());
		try {
			String url = AppHarness.url(server, "/d");
			File out = new File(h.activity.getCacheDir(), "d.bin");
			h.exec("SeacARPlugin", "downloadData", new JSONObject().put("url", url).put("localFile", out.getPath()));
			// The download runs off the calling thread, so the test waits for the result event.
			AppHarness.await(() -> h.lastJs().contains("downloadSuccess"));
			assertEquals(event("downloadSuccess", new JSONObject().put("url", url).toString()), h.lastJs());
			assertEquals("hello", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		} finally {
			server.stop(0);
		}
		// the server is gone: the page learns that the download failed
		String url = AppHarness.url(server, "/d");
		// The server was stopped just before, so the same URL now fails and the page gets
		// downloadError with the URL.
		h.exec("SeacARPlugin", "downloadData", new JSONObject().put("url", url).put("localFile", h.activity.getCacheDir() + "/e.bin"));
		AppHarness.await(() -> h.lastJs().contains("downloadError"));
		assertEquals(event("downloadError", new JSONObject().put("url", url).toString()), h.lastJs());

		h.exec("SeacARPlugin", "openExternalURL", new JSONObject().put("url", "http://h/x"));
		Intent i = shadowOf(h.activity).getNextStartedActivity();
		// Action and data are joined so that one assertion checks both.
		assertEquals(Intent.ACTION_VIEW + " http://h/x", i.getAction() + " " + i.getDataString());
	}

	@Test
	public void engineCallsReachTheAREngine() throws Exception {
		AppHarness h = started();
		MyARFragment ar = ar(h);
		JSONObject push = new JSONObject("{options:{targetSearchSlot:7},data:[{targetName:'t1',path:'/p/t1'},{targetName:'t2'}]}");
		PluginResult r = h.exec("SeacARPlugin", "pushExternal", push);
		// A String message is JSON-quoted by PluginResult, so the expected value is OK followed by
		// the quoted asset URL.
		assertEquals(Status.OK + JSONObject.quote("file:///android_asset/"), r.getStatus() + r.getMessage());
		assertEquals("{\"targetSearchSlot\":7}", ar.options.toString());
		assertEquals(1, ar.optionsRefreshes);
		// targetSearchSlot from the options also goes to the state machine's search time slot.
		assertEquals(7, h.activity.getStateMachine().getSearchTimeSlot());
		// A target without a path is added with an empty path, and each target's whole JSON object
		// is its settings.
		assertEquals("{t1=/p/t1, t2=}", ar.targetPaths.toString());
		assertEquals("t1", ar.targets.get("t1").getString("targetName"));

		h.exec("SeacARPlugin", "addTrackerSettings", new JSONObject("{data:[{targetName:'t3',path:'/p/t3',k:1}]}"));
		// Keys other than targetName and path, here k, stay in the settings passed to the engine.
		assertEquals("/p/t3 1", ar.targetPaths.get("t3") + " " + ar.targets.get("t3").getInt("k"));
		h.exec("SeacARPlugin", "executeOperation", new JSONObject("{opName:'o',query:'q',campaignId:'c',params:{a:1}}"));
		assertEquals("o q c {\"a\":1}", String.join(" ", ar.lastOperation) + " " + ar.lastOperationParams);
		h.exec("SeacARPlugin", "setTargetSearchEnabled", new JSONObject().put("enabled", true));
		assertTrue(ar.targetSearchEnabled);
		h.exec("SeacARPlugin", "commitSearch");
		assertEquals(1, ar.searchCommits);
		h.exec("SeacARPlugin", "actualizeResults", new JSONObject("{ids:['a','b']}"));
		assertEquals("[\"a\",\"b\"]", ar.results.toString());
		assertEquals("{}", h.exec("SeacARPlugin", "getBackendConfiguration").getMessage());

		assertEquals(Status.ERROR, h.exec("SeacARPlugin", "noSuchAction").getStatus());
		// An unknown action and a setTargetSearchEnabled call without "enabled" both give ERROR.
		assertEquals(Status.ERROR, h.exec("SeacARPlugin", "setTargetSearchEnabled", new JSONObject()).getStatus());
	}

	@Test
	public void pushExternalBeforeStartUpWaitsForTheAREngine() throws Exception {
		// The harness is not started, so the engine does not exist when pushExternal arrives.
		AppHarness h = new AppHarness();
		h.exec("SeacARPlugin", "pushExternal", new JSONObject("{options:{targetSearchSlot:70},data:[{targetName:'t1'}]}"));
		h.exec("NativeInformer", "informNative", new JSONObject().put("info", "localization_ready"));
		// The two answers give the same string table and language that started() passes, which
		// completes start-up and lets the held push reach the engine.
		h.answer(new JSONObject().put("en", new JSONObject()));
		h.answer(new JSONObject().put("result", "en"));
		MyARFragment ar = ar(h);
		assertEquals("{\"targetSearchSlot\":70}", ar.options.toString());
		assertEquals(70, h.activity.getStateMachine().getSearchTimeSlot());
		assertEquals("[t1]", ar.targets.keySet().toString());
	}
}
