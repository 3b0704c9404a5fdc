/*
 * Drives the utility plugins through AppHarness.exec by service name. It checks their result
 * statuses, the files they leave under AppStoragePath.appStoragePath, the activities they start,
 * and the JavaScript they send to the page. Each test gets a fresh harness and the store path in
 * start. gzip writes a compressed file and builds its options, and showPicker opens the date
 * dialog and checks its start date. read is shared with PlanDownloaderTest.
 */
package com.norrelin.pgplugins;

import static com.norrelin.deacode.AppHarness.idle;
import static com.phonegap.api.PluginResult.Status.INVALID_ACTION;
import static com.phonegap.api.PluginResult.Status.IO_EXCEPTION;
import static com.phonegap.api.PluginResult.Status.JSON_EXCEPTION;
import static com.phonegap.api.PluginResult.Status.OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.norrelin.deacode.AppHarness;
import com.norrelin.deacode.RecordingWebView;
import com.norrelin.utils.AppStoragePath;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The utility plugins of plugins.xml, called by service name as the page's bridge does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UtilityPluginsTest {

	private AppHarness h;
	private File store;

	@Before
	public void start() {
		h = new AppHarness();
		store = new File(AppStoragePath.appStoragePath);
	}

	/**
	 * Decodes the bytes with the platform's default charset.
	 */
	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/**
	 * Compresses the text "inflated" into the input file, creating its directory first. It returns
	 * options with absolute paths under the store: filepath, filepath_out and drop_input.
	 */
	private JSONObject gzip(String in, String out, boolean drop) throws Exception {
		File f = new File(store, in);
		f.getParentFile().mkdirs();
		GZIPOutputStream z = new GZIPOutputStream(new FileOutputStream(f));
		z.write("inflated".getBytes());
		z.close();
		return new JSONObject().put("filepath", f.getPath()).put("filepath_out", new File(store, out).getPath())
				.put("drop_input", drop);
	}

	@Test
	public void gzipInflateInflatesAndDropsTheInput() throws Exception {
		// With drop_input true, the plugin inflates the file and also deletes the compressed
		// input.
		assertEquals(OK, h.exec("GzipInflate", "gzipInflate", gzip("g/a.gz", "g/a", true)).getStatus());
		assertEquals("inflated", read(new File(store, "g/a")));
		assertFalse(new File(store, "g/a.gz").exists());
	}

	@Test
	public void gzipInflateKeepsTheInputUnlessToldAndReportsErrors() throws Exception {
		assertEquals(OK, h.exec("GzipInflate", "gzipInflate", gzip("g/b.gz", "g/b", false)).getStatus());
		assertTrue(new File(store, "g/b.gz").exists());
		JSONObject cut = gzip("g/c.gz", "g/c", true);
		File c = new File(store, "g/c.gz");
		// A gzip header alone takes 10 bytes, so 15 bytes end inside the compressed data.
		// Inflation fails with IO_EXCEPTION, and the input survives even though drop_input is
		// true.
		Files.write(c.toPath(), Arrays.copyOf(Files.readAllBytes(c.toPath()), 15)); // truncated
		assertEquals(IO_EXCEPTION, h.exec("GzipInflate", "gzipInflate", cut).getStatus());
		assertTrue(c.exists());
		JSONObject missing = new JSONObject().put("filepath", store + "/none.gz").put("filepath_out", store + "/n")
				.put("drop_input", false);
		assertEquals(IO_EXCEPTION, h.exec("GzipInflate", "gzipInflate", missing).getStatus());
		// An empty options object lacks the required keys and gives JSON_EXCEPTION; an unknown
		// action gives INVALID_ACTION even with valid options.
		assertEquals(JSON_EXCEPTION, h.exec("GzipInflate", "gzipInflate", new JSONObject()).getStatus());
		assertEquals(INVALID_ACTION, h.exec("GzipInflate", "inflate", missing).getStatus());
	}

	@Test
	public void assetDownloaderAnswersTheAssetText() {
		// The message is the asset's text as a JSON string, with quotes and escaped newlines; an
		// empty action is accepted.
		assertEquals("\"asset text\\nline two\\n\"", h.exec("AssetDownloader", "", "t.txt").getMessage());
		assertEquals(IO_EXCEPTION, h.exec("AssetDownloader", "", "none.txt").getStatus());
	}

	@Test
	public void eMailSendAttachesEveryDownloadAndItsResultEmptiesTemp() throws Exception {
		HttpServer server = AppHarness.serve("png".getBytes());
		try {
			// Extras are keyed by the constant names as strings; EXTRA_EMAIL is a single string
			// that ends up as a one-element array.
			JSONObject extras = new JSONObject().put("android.content.Intent.EXTRA_SUBJECT", "Subject")
					.put("android.content.Intent.EXTRA_EMAIL", "user@mail.example")
					.put("android.content.Intent.EXTRA_TEXT", "<b>Hello</b>")
					.put("Intent.EXTRA_STREAM", new JSONArray().put(AppHarness.url(server, "/img/a.png?v=1"))
							.put(AppHarness.url(server, "/img/b.png")));
			assertEquals(OK, h.exec("EMailSend", "sendMail", new JSONObject().put("extras", extras)).getStatus());
		} finally {
			server.stop(0);
		}
		// The mail is started for a result, which the test delivers later.
		Intent mail = shadowOf(h.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] { "user@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The HTML body reaches the intent as plain text.
		assertEquals("Hello", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Each attachment is downloaded into temp under the last segment of its URL path, with the
		// query dropped: /img/a.png?v=1 becomes temp/a.png.
		assertEquals(Arrays.asList(Uri.fromFile(new File(store, "temp/a.png")), Uri.fromFile(new File(store, "temp/b.png"))),
				attached);
		assertEquals("png", read(new File(attached.get(1).getPath())));

		// Delivering the mail activity's result empties the temp directory.
		shadowOf(h.activity).receiveResult(mail, Activity.RESULT_OK, null);
		assertEquals(0, new File(store, "temp").list().length);
	}

	@Test
	public void eMailSendGoesOnWithoutExtrasAndSendsOneAttachmentAlone() throws Exception {
		// Without extras, the plugin still sends ACTION_SEND with an empty text.
		assertEquals(OK, h.exec("EMailSend", "sendMail", new JSONObject()).getStatus());
		Intent mail = shadowOf(h.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		HttpServer server = AppHarness.serve("png".getBytes());
		// This URL is built while the server is up and used only after it stops, so its download
		// must fail.
		String gone = AppHarness.url(server, "/d.png");
		try {
			JSONObject extras = new JSONObject().put("Intent.EXTRA_STREAM", new JSONArray().put(AppHarness.url(server, "/c.png")));
			h.exec("EMailSend", "sendMail", new JSONObject().put("extras", extras));
		} finally {
			server.stop(0);
		}
		mail = shadowOf(h.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// A single attachment goes out as one EXTRA_STREAM Uri with ACTION_SEND, not as a list.
		assertEquals(Uri.fromFile(new File(store, "temp/c.png")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		JSONObject extras = new JSONObject().put("Intent.EXTRA_STREAM", new JSONArray().put(gone)); // server stopped
		// When an attachment can't be downloaded, the call answers IO_EXCEPTION and starts no
		// activity.
		assertEquals(IO_EXCEPTION, h.exec("EMailSend", "sendMail", new JSONObject().put("extras", extras)).getStatus());
		assertEquals(null, shadowOf(h.activity).getNextStartedActivityForResult());
	}

	@Test
	public void localizedMessageAsksThePageAndReturnsItsAnswer() throws Exception {
		String[] answer = new String[1];
		for (String reply : new String[] { "C'est", "" }) { // an empty text is an answer too
			// localizedMessage blocks its calling thread until the page answers through the
			// LocalizedMessage service, so it runs on a separate thread.
			Thread asker = new Thread(() -> answer[0] = LocalizedMessage.localizedMessage("it's"));
			asker.start();
			// The apostrophe in the key is escaped inside the JavaScript string literal.
			String request = "SCore.global.localizedMessage('it\\'s', null, true)";
			// Waits up to 5 seconds until the asker is WAITING or TIMED_WAITING and the request
			// has been sent, so the reply can't arrive before the asker waits for it.
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
					&& !(asker.getState().toString().endsWith("WAITING") && h.lastJs().contains(request));)
				Thread.sleep(5);
			assertTrue(h.lastJs().contains(request));
			h.exec("LocalizedMessage", "", reply);
			asker.join(5000);
			assertEquals(reply, answer[0]);
		}
	}

	@Test
	public void orientationAndScreenHeight() {
		// 90 gives landscape and 0 gives portrait.
		h.exec("Orientation", "", 90);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h.activity.getRequestedOrientation());
		h.exec("Orientation", "", 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.activity.getRequestedOrientation());
		h.exec("ScreenHeightHolder", "", 640);
		assertEquals(640, ScreenHeightHolder.screenHeight);
	}

	private android.widget.DatePicker showPicker(boolean allowOldDates) {
		// The arguments are year, zero-based month, day and allowOldDates, so month 5 is June.
		h.exec("DatePicker", "", 2030, 5, 15, allowOldDates);
		android.widget.DatePicker p = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
		assertEquals("2030-5-15", p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth());
		return p;
	}

	@Test
	public void datePickerSendsTheDateSetOrTheCancel() {
		showPicker(true).updateDate(2029, 0, 2);
		// button1 is the dialog's positive button.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		idle();
		// The chosen date goes to the page as year, zero-based month and day.
		assertTrue(h.js().contains("javascript:window.plugins.datePicker._dateSelected([ 2029, 0, 2 ]);"));
		assertFalse(h.js().contains("javascript:window.plugins.datePicker._cancelClicked();"));
		showPicker(true);
		// Cancelling the dialog makes the cancel callback the last JavaScript sent.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals("javascript:window.plugins.datePicker._cancelClicked();", h.lastJs());
	}

	@Test
	public void withoutOldDatesAnEarlierDateMovesBack() {
		android.widget.DatePicker p = showPicker(false);
		// Each row holds a date to set and the date expected. Any date before 2030-5-15 snaps back
		// to it, while the later 2031-0-1 is kept.
		int[][] dates = { { 2029, 11, 31, 2030, 5, 15 }, { 2030, 4, 20, 2030, 5, 15 }, { 2030, 5, 14, 2030, 5, 15 },
				{ 2031, 0, 1, 2031, 0, 1 } };
		for (int[] d : dates) {
			p.updateDate(d[0], d[1], d[2]);
			assertEquals(d[3] + "-" + d[4] + "-" + d[5], p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth());
		}
	}
}
