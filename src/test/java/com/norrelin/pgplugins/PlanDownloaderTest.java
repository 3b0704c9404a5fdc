/*
 * Exercises the PlanDownloader plugin through the plugin manager against a loopback HTTP server,
 * and reads outcomes from the JavaScript callbacks recorded for the page. download submits one
 * plan and idles the main looper. events parses the recorded callbackSuccess URLs for one callback
 * and event type, and await polls events for up to ten seconds. The gate latch holds /slow
 * responses, so a test can queue, stop or fail plans while one read is blocked; stop opens it so
 * no handler stays parked.
 */
package com.norrelin.pgplugins;

import static com.norrelin.deacode.AppHarness.idle;
import static com.norrelin.pgplugins.UtilityPluginsTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrelin.deacode.AppHarness;
import com.norrelin.deacode.RecordingWebView;
import com.norrelin.utils.AppStoragePath;
import com.phonegap.api.PluginResult.Status;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * PlanDownloader through its service name. The test's loopback server answers 20000 bytes, /none
 * with 404 and /slow only once the gate opens. Event types: 0 error, 1 started, 2 progress,
 * 3 stopped, 4 completed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PlanDownloaderTest {

	/** Held in assets/appcache under the SHA-1 of the URL, so it is never fetched. */
	private static final String CACHED = "http://127.0.0.1:1/c";

	/**
	 * Counted down once per test; a /slow handler also gives up after ten seconds if the latch
	 * never opens.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private AppHarness h;
	private HttpServer server;
	private String base;

	@Before
	public void start() throws Exception {
		h = new AppHarness();
		// Port 0 lets the system choose a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each request its own thread, so a /slow request held at the gate
		// does not stall other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// An interrupt while waiting is swallowed, so the handler still answers.
			try {
				if (path.equals("/slow"))
					gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Every path gets 20000 zero bytes, including /none, whose status is 404.
			x.sendResponseHeaders(path.equals("/none") ? 404 : 200, 20000);
			x.getResponseBody().write(new byte[20000]);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// The gate opens before the server stops so blocked handlers can finish; shutdownNow then
		// interrupts any that remain.
		gate.countDown();
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	private static JSONObject file(String src, String dst) throws Exception {
		return new JSONObject().put("src", src).put("dst", dst);
	}

	private static JSONObject plan(String shasum, JSONObject... files) throws Exception {
		// Builds {"plan":{"shasum":...,"images":[{"src":...,"dst":...},...]}}; with no files the
		// images array is empty.
		return new JSONObject().put("plan", new JSONObject().put("shasum", shasum).put("images", new JSONArray(files)));
	}

	private void download(String callbackId, JSONObject options) {
		// The arguments go over as a JSON array text whose only element is the options object.
		h.activity.pluginManager.exec("PlanDownloader", "download", callbackId, "[" + options + "]");
		idle();
	}

	/** The events of that type sent to the callback, each with "at", its place in h.js(). */
	private List<JSONObject> events(String callbackId, int type) throws Exception {
		// An event is the JSON between this prefix and the last ",keepCallback"; recorded strings
		// without the prefix are skipped.
		String head = "javascript:PhoneGap.callbackSuccess('" + callbackId + "', {status:1,message:";
		List<JSONObject> found = new ArrayList<JSONObject>();
		List<String> js = h.js();
		for (int i = 0; i < js.size(); i++) {
			String s = js.get(i);
			JSONObject e = s.startsWith(head) ? new JSONObject(s.substring(head.length(), s.lastIndexOf(",keepCallback"))) : null;
			// "at" keeps the event's index in the recorded list, so tests can compare order across
			// callbacks.
			if (e != null && e.getInt("type") == type)
				found.add(e.put("at", i));
		}
		return found;
	}

	private JSONObject await(String callbackId, int type) throws Exception {
		// Polls every 5 ms, idling the main looper each time so callbacks posted from worker
		// threads reach the web view; the first event found is returned.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			idle();
			List<JSONObject> e = events(callbackId, type);
			if (!e.isEmpty())
				return e.get(0);
		}
		throw new AssertionError("no event " + type + " for " + callbackId);
	}

	@Test
	public void downloadsPlansOneAtATime() throws Exception {
		// A held entry, a cached entry, and an entry already marked complete.
		JSONObject first = plan("p", file(base + "/slow", "p/a"), file(CACHED, "p/b"), file(base, "p/c").put("complete", true));
		download("a", first.put("initialProgress", 0.5));
		assertEquals(0.5, await("a", 1).getJSONObject("data").getDouble("progress"), 0);
		// Only the entry already marked complete is left out of the fraction: with p/a held, p/b
		// finishes first, giving 0.5 + 0.5 × 1/2 = 0.75.
		assertEquals(0.75, await("a", 2).getJSONObject("data").getDouble("progress"), 0); // p/b of the two left
		JSONObject meta = new JSONObject().put("id", 2);
		// This plan is queued while the first is blocked; it has meta instead of shasum and texts
		// instead of images.
		download("b", new JSONObject().put("plan", new JSONObject().put("meta", meta)
				.put("texts", new JSONArray().put(file(CACHED, "q/b")))));
		gate.countDown();

		JSONObject completed = await("a", 4);
		// Only p/a's 20000 bytes count: p/b comes from the cache and p/c is never fetched.
		assertEquals(20000, completed.getJSONObject("data").getInt("size")); // a cached file counts 0
		List<JSONObject> progress = events("a", 2);
		// The 20000 bytes arrive in many reads, yet progress events are throttled to fewer than
		// ten.
		assertTrue(progress.size() < 10); // about 20 chunks of p/a, throttled
		JSONObject last = progress.get(progress.size() - 1).getJSONObject("data");
		assertEquals(1, last.getDouble("progress"), 0);
		JSONArray images = last.getJSONObject("updatedPlan").getJSONArray("images");
		assertTrue(images.getJSONObject(0).getBoolean("complete") && images.getJSONObject(1).getBoolean("complete"));
		File store = new File(AppStoragePath.appStoragePath);
		assertEquals(20000, new File(store, "p/a").length());
		assertEquals("cached", read(new File(store, "p/b")));

		// Plan b starts only after plan a has completed.
		assertTrue(await("b", 1).getInt("at") > completed.getInt("at"));
		await("b", 4);
		// Without a shasum, the plan's shasum becomes the SHA-1 hex of meta's JSON text.
		assertEquals(DigestUtils.sha1Hex(meta.toString()),
				events("b", 2).get(0).getJSONObject("data").getJSONObject("updatedPlan").getString("shasum"));
		assertEquals("cached", read(new File(store, "q/b")));
		download("n", plan("n")); // nothing to fetch
		await("n", 4);
	}

	@Test
	public void aFailedPlanReportsAnErrorAndLetsTheNextStart() throws Exception {
		// The error for e/b is awaited before the gate opens, so it must be reported while e/a is
		// still blocked.
		JSONObject failing = plan("e", file(base + "/slow", "e/a"), file(base + "/none", "e/b"));
		download("e1", failing);
		JSONObject error = await("e1", 0).getJSONObject("data");
		assertEquals(base + "/none", error.getJSONObject("entry").getString("src"));
		gate.countDown();
		// The same plan is accepted again after it failed.
		download("e2", failing); // the retry starts, and fails again
		await("e2", 0);
		// A destination that climbs out of the store is rejected with an error naming the entry,
		// and nothing is written beside the store.
		download("o", plan("o", file(CACHED, "../o")));
		assertEquals("../o", await("o", 0).getJSONObject("data").getJSONObject("entry").getString("dst"));
		assertFalse(new File(new File(AppStoragePath.appStoragePath).getParentFile(), "o").exists());
		// In this state, pause answers with an ERROR status.
		assertEquals(Status.ERROR, h.exec("PlanDownloader", "pause").getStatus());
	}

	@Test
	public void stopAllStopsThePlanAndDropsTheQueue() throws Exception {
		download("s", plan("s", file(base + "/slow", "s/a")));
		await("s", 1);
		download("q", plan("c", file(CACHED, "c/b")));
		// The blocked worker is found by scanning every thread's stack for a downloadOne frame.
		Thread[] reader = new Thread[1];
		AppHarness.await(() -> {
			Thread.getAllStackTraces().forEach((t, s) -> reader[0] = Arrays.toString(s).contains("downloadOne") ? t : reader[0]);
			return reader[0] != null;
		});
		// Both calls are made while the test holds the plugin's monitor, so stopAll and the new
		// plan are both in before anything else can take that monitor.
		synchronized (h.activity.pluginManager.getPlugin("PlanDownloader")) { // s cleans up after p asks
			assertEquals(Status.OK, h.exec("PlanDownloader", "stopAll").getStatus());
			download("p", plan("p", file(CACHED, "p/b")));
		}
		// The stopped plan reports event 3, and the plan submitted after stopAll still completes.
		await("s", 3);
		await("p", 4);
		gate.countDown();
		reader[0].join(5000);
		assertFalse(reader[0].isAlive()); // the stopped worker ends once its read returns
		// Stopped producers are found by the simple name of their class.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getSimpleName().equals("PlanProducer"))
				t.join(5000); // the stopped producer has cleaned up
		// A new plan with the same shasum as the dropped one runs to completion.
		download("r", plan("c", file(CACHED, "c/b")));
		await("r", 4);
		// The plan queued before stopAll never started.
		assertTrue(events("q", 1).isEmpty());
	}
}
