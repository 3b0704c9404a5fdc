/*
 * Drives the scan overlay's state machine through the page's overlay events, external options,
 * taps and AR engine events. Each test checks the state, the texts the overlay shows and what the
 * scan fragment was told to do. Timed states are reached by waiting on the real timers, which some
 * tests shorten through the machine's fields, and GUI updates posted to the main looper are then
 * run. Every test starts from Start with the Italian messages, using the shared fixtures set in
 * start().
 */
package it.norrelin.arcodesdkInternal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrelin.artrackingmobile.ARTrackingMobile.AREventType;
import com.norrelin.deacode.AppHarness;
import com.norrelin.deacode.R;
import com.norrelin.deacode.RecordingWebView;
import com.sun.net.httpserver.HttpServer;

import it.norrelin.arcodesdkInternal.ARStateMachine.State;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The scan overlay driven by the web app's events, from the launcher after start-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ScanOverlayTest {

	static final String MESSAGES = "{en:{'scan.start.title':'Point','scan.start.message':'at it'},"
			+ "it:{'scan.start.title':'*Inquadra* il codice*','scan.notfound.title':'Non *trovato*','scan.found.title':'Trovato',"
			+ "'cancel.button':'Annulla','share.alert.connectionError.title':'Errore','OK.button':'Va bene',"
			+ "'share.alert.connectionError.message':'Rete assente','button.download':'Scarica',"
			+ "'button.launch':'Avvia','button.update':'Aggiorna'}}";
	/**
	 * Expected overlay texts joined by '|'. A title loses only one '*' from each end, so
	 * '*Inquadra* il codice*' gives 'Inquadra* il codice'. A key with no Italian text shows as the
	 * key itself, not the English text.
	 */
	static final String START = "Inquadra* il codice|scan.start.message", NOT_FOUND = "Non *trovato|scan.notfound.message",
			NET_ERROR = "Errore|Rete assente";

	AppHarness h;
	ARStateMachine sm;
	ARScanFragment ar;
	ARScanOverlayFragment ov;

	@Before
	public void start() throws Exception {
		h = AppHarness.started(new JSONObject(MESSAGES), "it");
		ar = (ARScanFragment) h.activity.getARCodeApplication().getAR();
		ov = (ARScanOverlayFragment) ar.get_ovFragment();
		sm = h.activity.getStateMachine();
	}

	@After
	public void stopTimers() {
		sm.setGui(null);
	}

	/**
	 * Sends a page event to the overlay controller, adding params only when they are given.
	 */
	void event(String name, String params) throws Exception {
		JSONObject o = new JSONObject().put("eventName", name);
		h.exec("SeacARPlugin", "sendEventToOverlayController", params == null ? o : o.put("params", new JSONObject(params)));
	}

	/**
	 * Options such as targetSearchSlot set the search slot length, in milliseconds as the timing
	 * test measures.
	 */
	void options(String options) throws Exception {
		h.exec("SeacARPlugin", "pushExternal", new JSONObject().put("options", new JSONObject(options)));
	}

	/**
	 * Idles after the click so the GUI work of the state change has run before any assertion.
	 */
	void tap() {
		ov.getView().performClick();
		AppHarness.idle();
	}

	/** Waits for the timers to reach the state, then runs the GUI updates they posted. */
	void await(State s) throws Exception {
		AppHarness.await(() -> sm.getState() == s);
		assertEquals(s, sm.getState());
	}

	/** The overlay's texts, or null while it is hidden. */
	String shown() {
		// Texts are gathered depth first, each prefixed by '|', and the leading bar is cut off.
		View v = ov.getView();
		return v.getVisibility() == View.VISIBLE ? texts(v).substring(1) : null;
	}

	static String texts(View v) {
		String s = v instanceof TextView ? "|" + ((TextView) v).getText() : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void tapSearchesForTheSlotThenNotFoundThenStart() throws Exception {
		options("{targetSearchSlot:400}");
		sm._notificationTime = 300; // fixed at 5000 in ARStateMachine
		// The slot is timed from before the tap to NotFound, so it must last at least the 400 ms
		// option and end before the default.
		long t0 = System.currentTimeMillis();
		tap();
		assertEquals(State.Searching, sm.getState());
		assertNull(shown());
		// Searching turns target search on and commits it once; the end of the slot turns it off.
		assertTrue(ar.targetSearchEnabled);
		assertEquals(1, ar.searchCommits);
		await(State.NotFound);
		long slot = System.currentTimeMillis() - t0;
		assertTrue(slot >= 400 && slot < 2000); // 2000 without the option
		assertFalse(ar.targetSearchEnabled);
		assertEquals(NOT_FOUND, shown());
		await(State.Start);
		assertEquals(START, shown());
		// Returning to Start unloads the current target.
		assertEquals("unloadCurrentTarget", ar.lastOperation[0]);
	}

	@Test
	public void downloadShowsProgressCancelsAndLaunches() throws Exception {
		// Starting a download shows the Found title with a cancel button.
		event("eventStartDownload", "{campaignId:'c7'}");
		assertEquals("Trovato|Annulla", shown());
		h.exec("SeacARPlugin", "showProgress", new JSONObject("{progress:0.25}"));
		ProgressBar bar = (ProgressBar) ov.findViewByClass((ViewGroup) ov.getView(), ProgressBar.class);
		Button cancel = (Button) ov.findViewByClass((ViewGroup) ov.getView(), Button.class);
		assertEquals(25, bar.getProgress());
		// Cancel sends cancelDownload for the campaign from the start event, then disables itself
		// and the bar.
		cancel.performClick();
		assertTrue(h.lastJs().contains("SCore.sdk.cancelDownload(\"c7\")"));
		assertFalse(cancel.isEnabled() || bar.isEnabled());
		sm._launchTimeSlot = 300; // fixed at 10000 in ARStateMachine
		// Finishing the download enters Launch with the overlay hidden, and the shortened launch
		// slot brings Start back.
		event("eventFinishDownload", null);
		assertEquals(State.Launch, sm.getState());
		assertNull(shown());
		await(State.Start);
		assertEquals(START, shown());
	}

	@Test
	public void networkErrorsShowNetErrorAndOneAlert() throws Exception {
		// A 60 s slot keeps Searching from ending on its own timer, so only the error moves it on.
		options("{targetSearchSlot:60000}");
		sm._notificationTime = 300;
		tap();
		event("eventNetworkError", null);
		assertEquals(NET_ERROR, shown());
		await(State.Start);
		tap();
		// An engine recognition error shows the net error only after 1000 ms of main-looper time:
		// at 999 ms the state is still Searching.
		h.activity.notifyAREventWithData(AREventType.AR_RECOGNITIONERROR, new JSONObject());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(State.Searching, sm.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(NET_ERROR, shown());
		await(State.Start);

		// A second notice while the alert is showing reuses the same dialog, and showMessage false
		// creates no new one.
		h.exec("SeacARPlugin", "notifyNetworkError", new JSONObject("{showMessage:true}"));
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Errore", shadowOf(alert).getTitle());
		assertEquals("Rete assente", shadowOf(alert).getMessage());
		h.exec("SeacARPlugin", "notifyNetworkError", new JSONObject("{showMessage:true}"));
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
		Button ok = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Va bene", ok.getText());
		ok.performClick();
		AppHarness.idle();
		assertFalse(alert.isShowing());
		h.exec("SeacARPlugin", "notifyNetworkError", new JSONObject("{showMessage:false}"));
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void stateWithAViewEnteredWhileTheOverlayFadesOutIsShown() throws Exception {
		options("{targetSearchSlot:60000}");
		// The click is not idled, so the error arrives while the fade-out is still running.
		ov.getView().performClick(); // Searching: the overlay starts to fade out
		event("eventNetworkError", null);
		assertEquals(NET_ERROR, shown());
	}

	@Test
	public void disambiguationPagesFollowTheCurrentCampaign() throws Exception {
		Bitmap marker = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		marker.compress(Bitmap.CompressFormat.PNG, 100, png);
		// A local HTTP server serves a 7x5 PNG as campaign A's marker, and the finally block stops
		// it.
		HttpServer server = AppHarness.serve(png.toByteArray());
		try {
			event("eventDisambiguateCampaigns", "{choices:[{campaignId:'a',title:'A',author:'Ann',catchoom:['ca'],marker:'"
					+ AppHarness.url(server, "/m.png") + "'},{campaignId:'b',title:'B',author:'Bo',downloaded:true,catchoom:['cb']},"
					+ "{campaignId:'c',title:'C',downloaded:true,toUpdate:true,catchoom:['cc']}]}");
			// Only the first two pages are laid out, so C's texts are absent. The button reads
			// Scarica when not downloaded and Avvia when downloaded.
			assertEquals("A|Ann|Scarica|B|Bo|Avvia", shown());
			ViewPager pager = (ViewPager) ov.getView().findViewById(R.id.arcodesdk_disambiguation_view_pager);
			ViewGroup dots = (ViewGroup) ov.getView().findViewById(R.id.arcodesdk_disambiguation_page_indicator);
			ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.arcodesdk_amb_camp_marker);
			// The marker loads asynchronously, so the test waits for a bitmap drawable before
			// checking its 7 px width.
			AppHarness.await(() -> image.getDrawable() instanceof BitmapDrawable);
			assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
			assertEquals(3, dots.getChildCount());
			assertTrue(dots.getChildAt(0).isSelected());

			// Downloading sends downloadCampaign with an empty name, and results gets the chosen
			// campaign's catchoom entry.
			click(pager, "A");
			assertTrue(h.lastJs().contains("SCore.sdk.downloadCampaign(\"a\", \"\", {"));
			assertEquals("ca", ar.results.get(0));
			pager.setCurrentItem(1);
			AppHarness.idle();
			assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());
			// Launching a downloaded campaign sends setActionsFromCampaign first, then
			// launchCampaign.
			click(pager, "B");
			assertTrue(h.lastJs().contains("SCore.sdk.launchCampaign(\"b\")"));
			assertTrue(h.js().get(h.js().size() - 2).contains("SCore.sdk.setActionsFromCampaign({"));
			assertEquals("cb", ar.results.get(0));

			pager.setCurrentItem(2);
			AppHarness.idle();
			// C is downloaded and marked toUpdate, so its button asks first. Positive downloads it
			// again, and negative launches the stored copy.
			click(pager, "C");
			AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Annulla", update.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHarness.idle();
			assertTrue(h.lastJs().contains("SCore.sdk.downloadCampaign(\"c\""));
			click(pager, "C");
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			AppHarness.idle();
			assertTrue(h.lastJs().contains("SCore.sdk.launchCampaign(\"c\")"));
			assertEquals("cc", ar.results.get(0));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void disambiguationWithoutChoicesShowsNoPages() throws Exception {
		// The params carry no 'choices' key, so the machine enters Disambiguation with an empty
		// pager.
		event("eventDisambiguateCampaigns", "{chioces:[{campaignId:'a'}]}");
		assertEquals(State.Disambiguation, sm.getState());
		ViewPager pager = (ViewPager) ov.getView().findViewById(R.id.arcodesdk_disambiguation_view_pager);
		assertTrue(pager.isShown());
		assertEquals(0, pager.getChildCount());
	}

	/** Clicks the button on the pager's page with the title. */
	static void click(ViewPager pager, String title) {
		// Searches only the pages the pager has laid out, matching by title text.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (((TextView) page.findViewById(R.id.arcodesdk_amb_camp_title)).getText().equals(title))
				page.findViewById(R.id.arcodesdk_amb_camp_button).performClick();
		}
		AppHarness.idle();
	}

	@Test
	public void trackingCloudSearchScanShownAndLaunch() throws Exception {
		// With only targetSearchSlotVuforia set, the cloud search started below ends in NotFound.
		options("{targetSearchSlotVuforia:300}");
		event("eventTrackingFound", null);
		assertEquals(State.Tracking, sm.getState());
		assertNull(shown());
		// Launch is ignored in Tracking but accepted later in Searching, where it turns target
		// search off; a one-slot enable then returns to Searching.
		event("eventLaunch", null); // ignored while tracking
		event("eventStartCloudSearch", null);
		assertEquals(State.CloudSearching, sm.getState());
		assertTrue(ar.cloudSearchEnabled && !ar.targetSearchEnabled);
		assertEquals(1, ar.searchCommits);
		await(State.NotFound);
		assertFalse(ar.cloudSearchEnabled);
		event("eventScanShown", null);
		assertEquals(State.Searching, sm.getState());
		assertNull(shown());
		event("eventLaunch", null);
		assertEquals(State.Launch, sm.getState());
		assertFalse(ar.targetSearchEnabled);
		event("eventEnableTargetSearchForOneSlot", null);
		assertEquals(State.Searching, sm.getState());
		assertTrue(ar.targetSearchEnabled);
	}

	@Test
	public void overlayTextsAreTheWebAppsInThePreferredLanguage() throws Exception {
		assertEquals(START, shown()); // one '*' off each end; scan.start.message: no Italian text
	}

	@Test
	public void machineIgnoresRepeatsAndEventsOutOfStateAndDropsOldTimers() throws Exception {
		// Events that do not apply to the current state leave it unchanged.
		options("{targetSearchSlot:200}");
		event("eventScanShown", null);
		event("eventEnableTargetSearchForOneSlot", null);
		assertEquals(1, ar.searchCommits);
		// The download start moves the machine from Searching to Found, and the tap, network error
		// and scan-shown events that follow are dropped there.
		event("eventStartDownload", "{campaignId:'x'}");
		for (String e : new String[] { "eventTapped", "eventNetworkError", "eventScanShown" })
			event(e, null);
		// The sleep outlasts the 200 ms search slot, checking that its timer, started before
		// Found, no longer changes the state.
		Thread.sleep(400);
		AppHarness.idle();
		assertEquals(State.Found, sm.getState());
		event("eventTrackingFound", null);
		for (String e : new String[] { "eventFinishDownload", "eventScanShown", "eventTapped", "eventNetworkError" })
			event(e, null);
		// In Tracking, the download finish, scan shown, tap, network error and disambiguation
		// events all leave the state unchanged.
		event("eventDisambiguateCampaigns", "{choices:[{}]}");
		assertEquals(State.Tracking, sm.getState());
		// From Tracking, the one-slot enable, launch and download finish together end in Launch.
		event("eventEnableTargetSearchForOneSlot", null);
		event("eventLaunch", null);
		event("eventFinishDownload", null);
		assertEquals(State.Launch, sm.getState());
	}

	@Test
	public void tapsWhileTimersFireOnTheirThreadsEndInStart() throws Exception {
		// With no GUI set, the timers change state on their own threads while this thread taps,
		// and 0 ms slots make them fire at once.
		sm.setGui(null);
		options("{targetSearchSlot:0}");
		sm._notificationTime = 0;
		// Taps until 500 search commits or 10 s have passed; the machine must still settle in
		// Start with exactly 500 commits.
		for (long end = System.currentTimeMillis() + 10000; ar.searchCommits < 500 && System.currentTimeMillis() < end;)
			sm.eventTapped(null); // in Start and NotFound; Searching and NotFound end on their timer threads
		await(State.Start);
		assertEquals(500, ar.searchCommits);
	}
}
