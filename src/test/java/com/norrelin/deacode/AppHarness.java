package com.norrelin.deacode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.phonegap.api.PluginResult;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app from its launch intent and plays the web app's part: it calls the plugins
 * through PluginManager.exec, as PhoneGap's bridge does, and reads the JavaScript the app sends.
 * Test classes that use it run with @Config(shadows = RecordingWebView.class).
 */
public class AppHarness {

	private static final Pattern REQUEST = Pattern.compile("response(Object|Array)\\( result, (\\d+) \\)");

	public final PARActivity activity;
	private int calls = 0;

	public AppHarness() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		activity = Robolectric.buildActivity(PARActivity.class, launch).setup().get();
	}

	/** Starts the app and completes start-up: messages and language answered, AR ready. */
	public static AppHarness started(JSONObject messages, String language) throws Exception {
		AppHarness h = new AppHarness();
		h.exec("NativeInformer", "informNative", new JSONObject().put("info", "localization_ready"));
		h.answer(messages);
		h.answer(new JSONObject().put("result", language));
		idle();
		return h;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (5 s at most), then once more. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(5))
			idle();
		idle();
	}

	/** A server on 127.0.0.1 that answers every path with the body; the test stops it. */
	public static HttpServer serve(byte[] body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Calls the service's action with the arguments, as the page's PhoneGap.exec does. */
	public PluginResult exec(String service, String action, Object... args) {
		JSONArray a = new JSONArray();
		for (Object arg : args)
			a.put(arg);
		PluginResult r = activity.pluginManager.exec(service, action, service + ++calls, a.toString());
		idle();
		return r;
	}

	/** Everything loaded into the app's web view so far. */
	public List<String> js() {
		return ((RecordingWebView) Shadow.extract(activity.appView)).loaded;
	}

	public String lastJs() {
		List<String> js = js();
		return js.get(js.size() - 1);
	}

	/** Answers the newest DialoguePlugin request with the value, as the page does. */
	public PluginResult answer(Object value) throws Exception {
		for (int i = js().size() - 1; i >= 0; i--) {
			Matcher m = REQUEST.matcher(js().get(i));
			if (m.find()) {
				JSONObject reply = new JSONObject().put("callbackId", Long.parseLong(m.group(2)));
				reply.put(m.group(1).equals("Array") ? "array" : "object", value);
				return exec("DialoguePlugin", "response" + m.group(1), reply);
			}
		}
		throw new AssertionError("no request to answer");
	}

	/** Answers the newest DialoguePlugin request whose JavaScript holds the call text. */
	public PluginResult answer(String call, Object value) throws Exception {
		for (int i = js().size() - 1; i >= 0; i--) {
			Matcher m = REQUEST.matcher(js().get(i));
			if (js().get(i).contains(call) && m.find()) {
				JSONObject reply = new JSONObject().put("callbackId", Long.parseLong(m.group(2)));
				reply.put(m.group(1).equals("Array") ? "array" : "object", value);
				return exec("DialoguePlugin", "response" + m.group(1), reply);
			}
		}
		throw new AssertionError("no request " + call);
	}
}
