/*
 * Exercises the screens the page opens through SeacARPlugin: the web view activity, the video
 * player and the two gallery activities. Each test opens a screen with an exec call and takes the
 * intent the launcher started. It then builds that activity from the intent with Robolectric to
 * check layout, orientation, links and results. Closing is simulated by feeding a result back to
 * the launcher. The web and video screens pause the AR fragment while open, and the delivered
 * result decides whether it resumes.
 */
package it.norrelin.arcodesdk;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.VideoView;

import com.norrelin.artrackingmobile.ARTrackingMobile.MyARFragment;
import com.norrelin.deacode.AppHarness;
import com.norrelin.deacode.R;
import com.norrelin.deacode.RecordingWebView;
import com.phonegap.api.PluginResult.Status;

import it.norrelin.arcodesdkInternal.GalleryAdapter;
import it.norrelin.arcodesdkInternal.HorizontalGalleryActivity;
import it.norrelin.arcodesdkInternal.VerticalGalleryActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Screens that the page opens through SeacARPlugin: web, video and gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WebScreensTest {

	private AppHarness h;
	private MyARFragment ar;

	@Before
	public void start() throws Exception {
		// Empty English messages are enough here; the AR fragment is read once so every test can
		// check its paused flag.
		h = AppHarness.started(new JSONObject().put("en", new JSONObject()), "en");
		ar = (MyARFragment) h.activity.getARCodeApplication().getAR();
	}

	private Status call(String action, String json) throws Exception {
		return h.exec("SeacARPlugin", action, new JSONObject(json)).getStatus();
	}

	/** Calls the action and returns the screen it started for a result. */
	private Intent open(String action, String json) throws Exception {
		assertEquals(Status.OK, call(action, json));
		return shadowOf(h.activity).getNextStartedActivityForResult().intent;
	}

	/**
	 * Delivers the result to the launcher as if the screen had finished; this is what resumes AR.
	 */
	private void close(Intent screen, int result, Intent data) {
		shadowOf(h.activity).receiveResult(screen, result, data);
	}

	private static String url(Intent i) {
		return i.getStringExtra("ARWebActivity.URL");
	}

	/**
	 * setup() runs create, start and resume, so the views are inflated and the intent's extras
	 * applied before the test inspects them.
	 */
	private static <T extends Activity> T build(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void webScreensOpenWithTheirFlagsAndPauseARUntilClosed() throws Exception {
		// With fullscreen set the back button is gone, and forceLandscape gives sensor landscape;
		// transparent travels as an extra.
		Intent i = open("showURL", "{url:'http://h/a.html',fullscreen:true,transparent:true,forceLandscape:true}");
		assertEquals(ARWebActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("OPENURL", i.getStringExtra("ARWebActivity.ACTION"));
		assertEquals("http://h/a.html", url(i));
		assertTrue(i.getBooleanExtra("ARWebActivity.TRANSPARENT", false));
		assertTrue(ar.paused);
		ARWebActivity web = build(ARWebActivity.class, i);
		assertEquals(View.GONE, web.findViewById(R.id.arcodesdk_web_button_back).getVisibility());
		assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.getRequestedOrientation());
		close(i, Activity.RESULT_CANCELED, null);
		assertFalse(ar.paused);

		// A path starting with '/' becomes a file URL. A .pdf URL is wrapped in the Google Docs
		// viewer, percent-encoded with the space as %20 and the parentheses kept.
		assertEquals("file:///x/y.html", url(open("showURL", "{url:'/x/y.html'}")));
		assertEquals("http://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fh%2Fd%2Fa%20b(1).pdf",
				url(open("showURL", "{url:'http://h/d/a b(1).pdf'}")));
		// Bundle URLs resolve under the asset www folder with queryString appended after '?', and
		// allowLandscape leaves orientation unspecified; the showHTML screen below gets sensor
		// portrait instead.
		i = open("showBundleURL", "{url:'p/q.html',queryString:'a=1',allowLandscape:true}");
		assertEquals("file:///android_asset/www/p/q.html?a=1", url(i));
		web = build(ARWebActivity.class, i);
		assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, web.getRequestedOrientation());
		assertEquals(View.VISIBLE, web.findViewById(R.id.arcodesdk_web_button_back).getVisibility());

		// With baseUrl the HTML goes through loadDataWithBaseURL; without it no URL extra is sent
		// and the page is loaded as data.
		i = open("showHTML", "{html:'<b>x</b>',baseUrl:'http://h/'}");
		assertEquals("SHOWHTML", i.getStringExtra("ARWebActivity.ACTION"));
		web = build(ARWebActivity.class, i);
		RecordingWebView s = Shadow.extract(web.findViewById(R.id.arcodesdk_dialog_webview));
		assertEquals("http://h/", s.getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<b>x</b>", s.getLastLoadDataWithBaseURL().data);
		assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, web.getRequestedOrientation());
		// The '#' and '%' in this HTML check that the data-URL encoding keeps them intact.
		String html = "<b style='color:#f00'>50%</b>";
		i = open("showHTML", new JSONObject().put("html", html).toString());
		assertFalse(i.hasExtra("ARWebActivity.URL"));
		s = Shadow.extract(build(ARWebActivity.class, i).findViewById(R.id.arcodesdk_dialog_webview));
		// the page that the data URL carries: base64, else percent-encoded and cut at '#'
		String data = s.getLastLoadData().data;
		assertEquals(html, "base64".equals(s.getLastLoadData().encoding) ? new String(Base64.decode(data, 0), "UTF-8")
				: Uri.decode(data.split("#")[0]));
	}

	@Test
	public void arViewResumesOnlyWhenTheSectionIsScan() throws Exception {
		// Switching to the list section while the web screen is open keeps AR paused after the
		// screen closes.
		Intent i = open("showURL", "{url:'http://h/a.html'}");
		h.activity.getARCodeApplication().setCurrentSection("list");
		close(i, Activity.RESULT_CANCELED, null);
		assertTrue(ar.paused);
	}

	@Test
	public void webScreenFollowsHistoryAndHandlesItsLinks() throws Exception {
		// The query part of the opened URL is held back; once the page finishes it is handed over
		// as window.forcedQ through a javascript: URL.
		ARWebActivity web = build(ARWebActivity.class, open("showURL", "{url:'/x/y.html?q=1'}"));
		WebView wv = (WebView) web.findViewById(R.id.arcodesdk_dialog_webview);
		RecordingWebView s = Shadow.extract(wv);
		WebViewClient c = s.getWebViewClient();
		View back = web.findViewById(R.id.arcodesdk_web_button_back);
		View fwd = web.findViewById(R.id.arcodesdk_web_button_forward);
		View ext = web.findViewById(R.id.arcodesdk_web_button_external);
		assertEquals("file:///x/y.html", s.getLastLoadedUrl());
		c.onPageFinished(wv, "file:///x/y.html");
		assertEquals("javascript:window.forcedQ=\"q=1\";if( !!window.onForcedQ) window.onForcedQ();", s.getLastLoadedUrl());

		// The recording shadow's history is filled by hand, and onPageStarted is called directly
		// because the button states are expected to refresh on page start.
		s.pushEntryToHistory("file:///x/y.html");
		c.onPageStarted(wv, "file:///x/y.html", null);
		// With one history entry neither back nor forward is enabled, but the external-browser
		// button is.
		assertFalse(back.isEnabled() || fwd.isEnabled());
		assertTrue(ext.isEnabled());
		s.pushEntryToHistory("http://h/2");
		c.onPageStarted(wv, "http://h/2", null);
		assertTrue(back.isEnabled() && !fwd.isEnabled());
		back.performClick();
		// The back click only moves the shadow's history, so the page start is replayed to refresh
		// the buttons.
		c.onPageStarted(wv, wv.getUrl(), null);
		assertEquals("file:///x/y.html", wv.getUrl());
		assertTrue(!back.isEnabled() && fwd.isEnabled());
		fwd.performClick();
		assertEquals("http://h/2", wv.getUrl());
		// The external button opens the current URL in an ACTION_VIEW intent.
		ext.performClick();
		Intent view = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://h/2", view.getDataString());

		// seacar: URLs are claimed by the screen, even an unknown operation, which leaves the
		// screen open; an http URL is left to load in place.
		assertTrue(c.shouldOverrideUrlLoading(wv, "seacar:unknownOp/x"));
		assertFalse(c.shouldOverrideUrlLoading(wv, "http://h/3") || web.isFinishing());
		// A download is passed on as ACTION_VIEW with its URL and mime type, and the screen then
		// finishes.
		s.getDownloadListener().onDownloadStart("http://h/f.zip", "ua", "", "application/zip", 3);
		view = shadowOf(web).getNextStartedActivity();
		assertEquals("http://h/f.zip application/zip", view.getDataString() + " " + view.getType());
		assertTrue(web.isFinishing());

		// A screen built from a bare intent carrying only a URL; seacar:closeWebView finishes it.
		web = build(ARWebActivity.class, new Intent().putExtra("ARWebActivity.URL", "http://h/"));
		c = ((RecordingWebView) Shadow.extract(web.findViewById(R.id.arcodesdk_dialog_webview))).getWebViewClient();
		assertTrue(c.shouldOverrideUrlLoading(wv, "seacar:closeWebView"));
		assertTrue(web.isFinishing());
	}

	@Test
	public void webScreenHandsSharedDataAndOperationsToThePage() throws Exception {
		h.activity.pluginManager.exec("SeacARPlugin", "setEventListener", "ev", "[]");
		// Each pair is a seacar operation and the lower-case event type the page receives for it.
		for (String[] op : new String[][] { { "shareData", "sharedata" }, { "executeInternalOperation", "executeinternaloperation" } }) {
			Intent i = open("showURL", "{url:'http://h/a.html'}");
			ARWebActivity web = build(ARWebActivity.class, i);
			WebView wv = (WebView) web.findViewById(R.id.arcodesdk_dialog_webview);
			// The payload travels base64-encoded, without line breaks, after the operation name.
			String b64 = Base64.encodeToString("{\"k\":[1]}".getBytes("UTF-8"), Base64.NO_WRAP);
			((RecordingWebView) Shadow.extract(wv)).getWebViewClient().shouldOverrideUrlLoading(wv, "seacar:" + op[0] + "/" + b64);
			assertTrue(web.isFinishing());
			// Result code 5550 carries the decoded data back. Once delivered, the launcher turns
			// it into an event on the 'ev' callback and resumes AR.
			assertEquals(5550, shadowOf(web).getResultCode());
			close(i, 5550, shadowOf(web).getResultIntent());
			assertEquals("javascript:PhoneGap.callbackSuccess('ev', {status:1,message:{\"type\":\"" + op[1]
					+ "\",\"data\":{\"k\":[1]}},keepCallback:true});", h.lastJs());
			assertFalse(ar.paused);
		}
	}

	@Test
	public void videoPlayerOpensOnceAndClosesWith69() throws Exception {
		// Both url and path are given, and the player opens on the URL with action OPENURI.
		Intent v = open("showVideoPlayer", "{url:'http://h/v.mp4',path:'/sd/w.mp4'}");
		assertEquals(ARVideoPlayerActivity.class.getName(), v.getComponent().getClassName());
		assertEquals("OPENURI", v.getStringExtra("ARWebActivity.ACTION"));
		assertTrue(ar.paused);
		// A second request while the player is open starts nothing.
		call("showVideoPlayer", "{path:'/sd/v.mp4'}");
		assertNull(shadowOf(h.activity).getNextStartedActivityForResult());
		ARVideoPlayerActivity p = build(ARVideoPlayerActivity.class, v);
		VideoView vv = (VideoView) p.findViewById(R.id.arcodesdk_video_player);
		assertEquals("http://h/v.mp4", shadowOf(vv).getVideoURIString());
		// Tapping the video finishes the player with result 69, which resumes AR once delivered.
		vv.performClick();
		assertTrue(p.isFinishing());
		assertEquals(69, shadowOf(p).getResultCode());
		close(v, 69, null);
		assertFalse(ar.paused);

		// A relative path and an empty url are refused without starting a screen. An absolute path
		// opens as a file URL with action OPENFILE.
		call("showVideoPlayer", "{path:'sd/v.mp4'}");
		call("showVideoPlayer", "{url:''}");
		assertNull(shadowOf(h.activity).getNextStartedActivityForResult());
		v = open("showVideoPlayer", "{path:'/sd/v.mp4'}");
		assertEquals("OPENFILE file:///sd/v.mp4", v.getStringExtra("ARWebActivity.ACTION") + " " + url(v));
		p = build(ARVideoPlayerActivity.class, v);
		// Tapping the container also finishes the player, and so does the video completing, the
		// latter with result 69.
		p.findViewById(R.id.arcodesdk_video_player_container).performClick();
		assertTrue(p.isFinishing());
		p = build(ARVideoPlayerActivity.class, v);
		shadowOf((VideoView) p.findViewById(R.id.arcodesdk_video_player)).getOnCompletionListener().onCompletion(null);
		assertTrue(p.isFinishing());
		assertEquals(69, shadowOf(p).getResultCode());
	}

	@Test
	public void galleryPagesTheImagesOfItsOptions() throws Exception {
		// Three PNGs 4, 5 and 6 px wide are written to the cache dir so each page can be told
		// apart by its width.
		JSONArray images = new JSONArray();
		File dir = h.activity.getCacheDir();
		for (int n = 0; n < 3; n++) {
			File f = new File(dir, "g" + n + ".png");
			FileOutputStream out = new FileOutputStream(f);
			Bitmap.createBitmap(4 + n, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			images.put(f.getPath());
		}
		// Direction picks the activity, and continuous does not change which one starts. The last
		// intent, vertical and continuous, is kept for the pager checks.
		String[][] cases = { { "horizontal", "false", HorizontalGalleryActivity.class.getName() },
				{ "horizontal", "true", HorizontalGalleryActivity.class.getName() },
				{ "vertical", "false", VerticalGalleryActivity.class.getName() },
				{ "vertical", "true", VerticalGalleryActivity.class.getName() } };
		Intent g = null;
		for (String[] c : cases) {
			JSONObject o = new JSONObject().put("direction", c[0]).put("continuous", c[1].equals("true")).put("images", images);
			assertEquals(Status.OK, h.exec("SeacARPlugin", "showGallery", o).getStatus());
			g = shadowOf(h.activity).getNextStartedActivity();
			assertEquals(c[2], g.getComponent().getClassName());
		}
		// An unknown direction returns ERROR and starts nothing.
		assertEquals(Status.ERROR, call("showGallery", "{direction:'diagonal'}"));
		assertNull(shadowOf(h.activity).getNextStartedActivity());

		Activity a = build(VerticalGalleryActivity.class, g);
		ViewPager pager = (ViewPager) ((ViewGroup) a.findViewById(R.id.arcodesdk_gallery_relative_layout)).getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
		// prev on the first page stays at 0; then next twice and prev once ends on page 1.
		a.findViewById(R.id.arcodesdk_gallery_prev).performClick();
		assertEquals(0, pager.getCurrentItem());
		a.findViewById(R.id.arcodesdk_gallery_next).performClick();
		a.findViewById(R.id.arcodesdk_gallery_next).performClick();
		a.findViewById(R.id.arcodesdk_gallery_prev).performClick();
		assertEquals(1, pager.getCurrentItem());
		((GalleryAdapter) pager.getAdapter()).removeSource(0);
		assertEquals(2, pager.getChildCount());
		for (int n = 0; n < 2; n++) // the pages show the second and third images (5 and 6 px wide)
			assertNotEquals(4, ((BitmapDrawable) ((ImageView) pager.getChildAt(n)).getDrawable()).getBitmap().getWidth());
		a.findViewById(R.id.arcodesdk_gallery_close).performClick();
		assertTrue(a.isFinishing());
	}
}
