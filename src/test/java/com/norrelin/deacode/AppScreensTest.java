/*
 * Drives the app's own screens. Each test starts from AppHarness.started with no messages and
 * English, and opens screens by clicking launcher buttons and building the activity from the
 * intent that the click started. The tests play the web app by answering DialoguePlugin requests
 * or calling SeacARPlugin actions. They check the JavaScript sent to the page, views, fragment
 * back stacks, started intents and results, and the analytics views recorded. Icon loading is
 * checked against a local HTTP server and a file URI, both giving the launcher icon.
 */
package com.norrelin.deacode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The app's own screens, each opened from the launcher with the web app's answers played. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppScreensTest {

	/**
	 * A real PNG from the source tree, served by the local server for the http icon and used as a
	 * file URI for the other one.
	 */
	private static final Path PNG = Paths.get("src/main/res/drawable/ic_launcher.png").toAbsolutePath();
	private AppHarness h;
	private List<String> views;

	@Before
	public void start() throws Exception {
		h = AppHarness.started(new JSONObject(), "en");
		// The tracker's list of sent screen names, which the screen tests look up.
		views = GoogleAnalytics.getInstance(h.activity).getDefaultTracker().sentViews;
		views.clear(); // the stand-in's tracker outlives a test
	}

	private static JSONObject campaign(String id) throws Exception {
		return new JSONObject().put("campaignId", id).put("title", "T" + id);
	}

	/**
	 * Clicks a button and returns the intent that the click started after checking its class; a
	 * click that starts nothing leaves a null intent, and the test fails on it.
	 */
	private static Intent click(Activity from, int button, Class<?> c) {
		from.findViewById(button).performClick();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Creates, starts and resumes the activity with the very intent the click produced, so it sees
	 * that intent's extras.
	 */
	private static <T extends Activity> T open(Activity from, int button, Class<T> c) {
		return Robolectric.buildActivity(c, click(from, button, c)).setup().get();
	}

	/** Clicks and lets the 300 ms row animations end. */
	private static void tap(View v) {
		v.performClick();
		// 400 ms leaves a margin past the animations.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.element_text)).getText().toString();
	}

	@Test
	public void mainScreenOpensScreensAndScans() throws Exception {
		PARActivity a = h.activity;
		// The application holds the activity itself as its SDK, as the setSDK(getSDK()) call in
		// onCreate sets up.
		assertSame(a, ((ARCodeApplication) a.getApplication()).getSDK());
		click(a, R.id.btn_collection, PARCollectionActivity.class);
		// A negative request code would turn startActivityForResult into a plain start with no
		// result, so only a non-negative code is checked.
		assertTrue(shadowOf(a).getNextStartedActivityForResult().requestCode >= 0);
		click(a, R.id.btn_info, PARInfoActivity.class);
		click(a, R.id.btn_downloads, ARDownloadsActivity.class);
		a.findViewById(R.id.btn_scan).performClick();
		AppHarness.idle();
		// The scan button's searchNow ends in a deactivateCurrentTarget call to the page.
		assertTrue(h.lastJs().contains("SCore.sdk.deactivateCurrentTarget()"));
	}

	@Test
	public void downloadsListEditModeAndDelete() throws Exception {
		HttpServer srv = AppHarness.serve(Files.readAllBytes(PNG));
		ARDownloadsActivity d = open(h.activity, R.id.btn_downloads, ARDownloadsActivity.class);
		// Opening downloads asks the page for the downloaded list; the answer below fills the
		// rows.
		assertTrue(h.lastJs().contains("SCore.sdk.getDownloadedCampaigns("));
		JSONObject c1 = campaign("1").put("banner_icon", AppHarness.url(srv, "/i.png"));
		// A campaign with a "campaigns" array and a file-URI icon; its row keeps the placeholder
		// GradientDrawable, so only the http icon gets loaded.
		JSONObject multi = campaign("m").put("campaigns", new JSONArray()).put("banner_icon", PNG.toUri().toString());
		h.answer(new JSONArray().put(c1).put(multi));
		ListView lv = (ListView) d.findViewById(R.id.downloads_listview);
		assertEquals("T1", text(lv.getChildAt(0)));
		ImageView icon = (ImageView) lv.getChildAt(0).findViewById(R.id.element_image);
		// Waits for the icon to arrive from the local server before the server stops.
		AppHarness.await(() -> icon.getDrawable() instanceof BitmapDrawable);
		srv.stop(0);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		assertTrue(((ImageView) lv.getChildAt(1).findViewById(R.id.element_image)).getDrawable() instanceof GradientDrawable);
		assertTrue(views.contains("Downloads View"));

		View edit = d.findViewById(R.id.btn_downloads_edit);
		// Edit mode selects the button and gives each row a minus sign; each tap on a row toggles
		// its delete confirmation.
		tap(edit);
		assertTrue(edit.isSelected());
		View row = lv.getChildAt(0), confirm = row.findViewById(R.id.element_delete_confirm);
		assertNotNull(row.findViewById(R.id.element_minus));
		tap(row);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		tap(row);
		assertEquals(View.GONE, confirm.getVisibility());
		// A third tap shows the confirmation again, ready for the delete.
		tap(row);
		int n = h.js().size();
		confirm.performClick();
		AppHarness.idle();
		// The first script after the confirm is the removal of campaign 1, and a new request for
		// the downloaded list follows it.
		assertTrue(h.js().get(n).contains("SCore.sdk.removeSingleCampaign(\"1\")"));
		assertTrue(h.lastJs().contains("SCore.sdk.getDownloadedCampaigns("));
		h.answer(new JSONArray().put(multi));
		AppHarness.idle();
		assertEquals(1, lv.getAdapter().getCount());
		assertSame(row, lv.getChildAt(0)); // reused: it starts as a new row
		assertEquals("Tm", text(row));
		// The recycled row carries nothing over from the deleted campaign: confirmation hidden, no
		// animation on the minus, and the placeholder icon.
		assertEquals(View.GONE, confirm.getVisibility());
		assertNull(row.findViewById(R.id.element_minus).getAnimation());
		assertTrue(((ImageView) row.findViewById(R.id.element_image)).getDrawable() instanceof GradientDrawable);
		tap(row);
		n = h.js().size();
		row.findViewById(R.id.element_delete_confirm).performClick();
		AppHarness.idle();
		// Confirming the delete of the campaign with a "campaigns" array sends no script to the
		// page.
		assertEquals(n, h.js().size());

		edit.performClick();
		assertFalse(edit.isSelected());
		// After edit mode ends, the list's adapter is an ARDownloadsViewAdapter.
		assertTrue(lv.getAdapter() instanceof ARDownloadsViewAdapter);
		d.findViewById(R.id.btn_downloads_back).performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void downloadsDetailGoesBackAndDeletesThroughTheList() throws Exception {
		ARDownloadsActivity d = open(h.activity, R.id.btn_downloads, ARDownloadsActivity.class);
		h.answer(new JSONArray().put(campaign("1")).put(campaign("2")));
		FragmentManager fm = d.getSupportFragmentManager();
		ARDownloadsFragment list = (ARDownloadsFragment) fm.findFragmentById(R.id.downloads_frame);
		ListView lv = (ListView) d.findViewById(R.id.downloads_listview);
		// Two passes over the first row: the first leaves the detail through back, the second
		// through delete.
		for (int pass = 0; pass < 2; pass++) {
			lv.performItemClick(lv.getChildAt(0), 0, 0);
			fm.executePendingTransactions();
			assertEquals(1, fm.getBackStackEntryCount());
			// The detail goes on the back stack under the campaign's id.
			assertEquals("1", fm.getBackStackEntryAt(0).getName());
			View detail = fm.findFragmentById(R.id.downloads_frame).getView();
			assertEquals("T1", ((TextView) detail.findViewById(R.id.campaign_title)).getText().toString());
			// popMeOut with another campaign's id leaves the detail open, so only the shown
			// campaign's id closes it.
			list.popMeOut("2");
			fm.executePendingTransactions();
			assertEquals(1, fm.getBackStackEntryCount());
			detail.findViewById(pass == 0 ? R.id.btn_campaign_back : R.id.campaign_delete).performClick();
			AppHarness.idle();
			fm.executePendingTransactions();
			assertEquals(0, fm.getBackStackEntryCount());
		}
		// Only the delete pass removes the campaign, and the list request comes right after the
		// removal.
		assertTrue(h.js().get(h.js().size() - 2).contains("SCore.sdk.removeSingleCampaign(\"1\")"));
		assertTrue(h.lastJs().contains("SCore.sdk.getDownloadedCampaigns("));
	}

	@Test
	public void collectionListsOpensDetailAndDownloads() throws Exception {
		PARCollectionActivity c = open(h.activity, R.id.btn_collection, PARCollectionActivity.class);
		assertTrue(h.lastJs().contains("SCore.sdk.updateAvailableCampaignList()"));
		View progress = c.findViewById(R.id.element_progress);
		// The progress element shows until the page sends the available list through
		// setAvailableCampaignList.
		assertEquals(View.VISIBLE, progress.getVisibility());
		h.exec("SeacARPlugin", "setAvailableCampaignList", new JSONObject().put("data", new JSONArray().put(campaign("1"))));
		assertEquals(View.GONE, progress.getVisibility());
		ListView lv = (ListView) c.findViewById(R.id.collection_listview);
		assertEquals("T1", text(lv.getChildAt(0)));
		assertTrue(views.contains("Collection View"));
		FragmentManager fm = c.getSupportFragmentManager();
		for (int pass = 0; pass < 2; pass++) {
			lv.performItemClick(lv.getChildAt(0), 0, 0);
			fm.executePendingTransactions();
			assertEquals("1", fm.getBackStackEntryAt(0).getName());
			// Collection rows open PARCollectionElement, the card with the download button.
			assertTrue(fm.findFragmentById(R.id.collection_frame) instanceof PARCollectionElement);
			View detail = fm.findFragmentById(R.id.collection_frame).getView();
			detail.findViewById(pass == 0 ? R.id.btn_campaign_back : R.id.campaign_download).performClick();
			AppHarness.idle();
			fm.executePendingTransactions();
			// Back empties the stack. Download leaves one entry, since the activity finishes with
			// the card still on the stack.
			assertEquals(pass, fm.getBackStackEntryCount());
		}
		assertTrue(h.lastJs().contains("SCore.sdk.downloadCampaign(\"1\""));
		// The download closes the collection with MANUAL_DOWNLOAD, the result the launcher waits
		// for under its SHOW_COLLECTION request.
		assertEquals(PARCollectionFragment.MANUAL_DOWNLOAD, shadowOf(c).getResultCode());
		assertTrue(c.isFinishing());
	}

	@Test
	public void listsClosedBeforeThePageAnswersLetLaterListsShow() throws Exception {
		ActivityController<ARDownloadsActivity> d = Robolectric
				.buildActivity(ARDownloadsActivity.class, click(h.activity, R.id.btn_downloads, ARDownloadsActivity.class)).setup();
		d.get().findViewById(R.id.btn_downloads_back).performClick();
		d.pause().stop().destroy();
		// The answer comes after the downloads screen is destroyed and must not break the lists
		// that open later.
		h.answer(new JSONArray().put(campaign("1")));

		ActivityController<PARCollectionActivity> c = Robolectric
				.buildActivity(PARCollectionActivity.class, click(h.activity, R.id.btn_collection, PARCollectionActivity.class)).setup();
		// The collection layout uses the same btn_downloads_back id for its back button.
		c.get().findViewById(R.id.btn_downloads_back).performClick();
		c.pause().stop().destroy();
		JSONObject list = new JSONObject().put("data", new JSONArray().put(campaign("1")));
		h.exec("SeacARPlugin", "setAvailableCampaignList", list);
		PARCollectionActivity again = open(h.activity, R.id.btn_collection, PARCollectionActivity.class);
		// The list is sent again for the new screen, since the copy sent while no collection was
		// open is not counted on.
		h.exec("SeacARPlugin", "setAvailableCampaignList", list);
		assertEquals("T1", text(((ListView) again.findViewById(R.id.collection_listview)).getChildAt(0)));
	}

	@Test
	public void listsAnsweredBeforeTheirViewsExistShowWithThem() throws Exception {
		ActivityController<ARDownloadsActivity> d = Robolectric
				.buildActivity(ARDownloadsActivity.class, click(h.activity, R.id.btn_downloads, ARDownloadsActivity.class)).create();
		ActivityController<PARCollectionActivity> c = Robolectric
				.buildActivity(PARCollectionActivity.class, click(h.activity, R.id.btn_collection, PARCollectionActivity.class)).create();
		AppHarness.idle(); // the lists' fragments are created, their views not yet
		h.answer(new JSONArray().put(campaign("1")));
		h.exec("SeacARPlugin", "setAvailableCampaignList", new JSONObject().put("data", new JSONArray().put(campaign("2"))));
		// Answers given after onCreate but before start show once the views exist, and the
		// collection's progress is already hidden.
		assertEquals(1, ((ListView) d.start().resume().get().findViewById(R.id.downloads_listview)).getAdapter().getCount());
		assertEquals(1, ((ListView) c.start().resume().get().findViewById(R.id.collection_listview)).getAdapter().getCount());
		assertEquals(View.GONE, c.get().findViewById(R.id.element_progress).getVisibility());
	}

	@Test
	public void campaignDetailsStayWhenThePhoneTurns() throws Exception {
		ActivityController<ARDownloadsActivity> d = Robolectric
				.buildActivity(ARDownloadsActivity.class, click(h.activity, R.id.btn_downloads, ARDownloadsActivity.class)).setup();
		h.answer(new JSONArray().put(campaign("1")));
		ActivityController<PARCollectionActivity> c = Robolectric
				.buildActivity(PARCollectionActivity.class, click(h.activity, R.id.btn_collection, PARCollectionActivity.class)).setup();
		h.exec("SeacARPlugin", "setAvailableCampaignList", new JSONObject().put("data", new JSONArray().put(campaign("2"))));
		// Switching to landscape recreates each activity while a detail card is open.
		Configuration land = new Configuration(h.activity.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		for (ActivityController<? extends FragmentActivity> a : Arrays.asList(d, c)) {
			ListView lv = (ListView) a.get().findViewById(a == d ? R.id.downloads_listview : R.id.collection_listview);
			lv.performItemClick(lv.getChildAt(0), 0, 0);
			a.get().getSupportFragmentManager().executePendingTransactions();
			a.configurationChange(land);
			TextView title = (TextView) a.get().findViewById(R.id.campaign_title);
			// The detail card comes back with its own campaign's title after recreation.
			assertEquals(a == d ? "T1" : "T2", title.getText().toString());
		}
	}

	@Test
	public void infoShowsVersionAndOpensHelpAndPrivacyOnce() throws Exception {
		PARInfoActivity info = open(h.activity, R.id.btn_info, PARInfoActivity.class);
		assertEquals("Version 1.2", ((TextView) info.findViewById(R.id.info_versionline)).getText().toString());
		assertTrue(views.contains("Info View"));
		Intent help = click(info, R.id.btn_info_help, PARHelpActivity.class);
		Intent privacy = click(info, R.id.btn_privacy, PARPrivacyActivity.class);
		// While help and privacy are open, further clicks start nothing. Each button works again
		// only after its own screen's result arrives, whether cancelled or OK.
		info.findViewById(R.id.btn_info_help).performClick();
		info.findViewById(R.id.btn_privacy).performClick();
		assertNull(shadowOf(info).getNextStartedActivity());
		shadowOf(info).receiveResult(help, Activity.RESULT_CANCELED, null);
		info.findViewById(R.id.btn_privacy).performClick();
		assertNull(shadowOf(info).getNextStartedActivity());
		click(info, R.id.btn_info_help, PARHelpActivity.class);
		shadowOf(info).receiveResult(privacy, Activity.RESULT_OK, null);
		click(info, R.id.btn_privacy, PARPrivacyActivity.class);
		// A PopupMenu supplies an empty Menu for the options menu to inflate into.
		android.view.Menu menu = new android.widget.PopupMenu(info, null).getMenu();
		assertTrue(info.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
		info.findViewById(R.id.btn_info_back).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void helpAndPrivacyShowTheirContentAndClose() throws Exception {
		PARInfoActivity info = open(h.activity, R.id.btn_info, PARInfoActivity.class);
		PARHelpActivity help = open(info, R.id.btn_info_help, PARHelpActivity.class);
		ArrayList<View> found = new ArrayList<View>();
		// The help text string appears in exactly one view of the window.
		help.getWindow().getDecorView().findViewsWithText(found, help.getText(R.string.help_text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		help.findViewById(R.id.btn_help_back).performClick();
		assertTrue(help.isFinishing());
		PARPrivacyActivity privacy = open(info, R.id.btn_privacy, PARPrivacyActivity.class);
		WebView wv = (WebView) privacy.findViewById(R.id.privacy_webview);
		assertEquals("http://assets.example/privacy/privacy.html", shadowOf(wv).getLastLoadedUrl());
		// The privacy page loads from its privacy folder with caching off.
		assertEquals(WebSettings.LOAD_NO_CACHE, wv.getSettings().getCacheMode());
		// Zoom is turned off first so the next check shows that onResume turns it back on.
		wv.getSettings().setBuiltInZoomControls(false); // Robolectric's default is true
		privacy.onResume();
		assertTrue(wv.getSettings().getBuiltInZoomControls());
		android.view.Menu menu = new android.widget.PopupMenu(privacy, null).getMenu();
		assertTrue(privacy.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
		privacy.findViewById(R.id.btn_privacy_back).performClick();
		assertTrue(privacy.isFinishing());
		assertTrue(views.containsAll(java.util.Arrays.asList("Help View", "Privacy View")));
	}

	@Test
	public void fontViewsUseTheirAssetFonts() throws Exception {
		PARInfoActivity info = open(h.activity, R.id.btn_info, PARInfoActivity.class);
		TextView serif = (TextView) info.findViewById(R.id.info_versionline);
		// Each font view class loads its own file from the assets' fonts folder: one for the
		// version line and a different one for HBoldTextView.
		assertEquals("fonts/HelveticaNeue-Lt.otf", shadowOf(serif.getTypeface()).getFontDescription().getFamilyName());
		assertEquals("fonts/HelveticaNeue-Md.otf", shadowOf(new HBoldTextView(info).getTypeface()).getFontDescription().getFamilyName());
	}

	@Test
	public void adaptersGiveNoRowsForMissingDataAndNoItemForNonObjects() throws Exception {
		ListView parent = new ListView(h.activity);
		for (JSONArray data : new JSONArray[] { null, new JSONArray() }) {
			// Null data and an empty array both give no rows, a null item and a null view.
			ARDownloadsBaseAdapter a = new PARCollectionAdapter(null, data, null);
			assertEquals(0, a.getCount());
			assertNull(a.getItem(0));
			assertNull(a.getView(0, null, parent));
		}
		JSONObject c = campaign("1");
		// A non-object entry still counts as a row, but its item is null, and so is any item past
		// the end.
		ARDownloadsBaseAdapter a = new ARDownloadsEditAdapter(null, new JSONArray().put("x").put(c), null);
		assertEquals(2, a.getCount());
		assertNull(a.getItem(0));
		assertSame(c, a.getItem(1));
		assertNull(a.getItem(2));
	}
}
