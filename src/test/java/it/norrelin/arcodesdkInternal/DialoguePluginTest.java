/*
 * Checks DialoguePlugin's request and reply bookkeeping. Fifty back-to-back requests are each kept
 * as a separate pending callback. A reply runs one callback once, and a repeat of it gets ERROR.
 * Replies with an unknown callbackId or with no object payload are refused without reaching any
 * callback.
 */
package it.norrelin.arcodesdkInternal;

import static org.junit.Assert.assertEquals;

import com.norrelin.deacode.AppHarness;
import com.norrelin.deacode.RecordingWebView;
import com.phonegap.api.PluginResult.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DialoguePluginTest {

	@Test
	public void idsStayUniqueAndAReplyIsUsedOnceElseError() throws Exception {
		AppHarness h = AppHarness.started(new JSONObject(), "en");
		DialoguePlugin d = (DialoguePlugin) h.activity.pluginManager.getPlugin("DialoguePlugin");
		List<String> got = new ArrayList<>();
		DialogueRunnable keep = new DialogueRunnable() {
			public void run() { got.add(_objectData.toString()); }
		};
		// many requests in the same milliseconds: each keeps its own id and callback
		for (int i = 0; i < 50; i++)
			d.requestObjectAsync("f(%s)", keep);
		// _callbacks holds one entry per pending request, so 50 means no two ids collided.
		assertEquals(50, d._callbacks.size());

		JSONObject answer = new JSONObject().put("n", 1);
		// A single answer runs a single callback, so got holds one entry although 50 were pending.
		assertEquals(Status.OK, h.answer(answer).getStatus());
		assertEquals(Status.ERROR, h.answer(answer).getStatus());
		assertEquals(List.of("{\"n\":1}"), got);
		// unknown id
		JSONObject unknown = new JSONObject().put("callbackId", 1).put("object", answer);
		assertEquals(Status.ERROR, h.exec("DialoguePlugin", "responseObject", unknown).getStatus());
		// missing payload: a null value leaves "object" out of the reply
		d.requestObjectAsync("f(%s)", keep);
		// got stays at one entry: the reply without a payload reaches no callback.
		assertEquals(Status.ERROR, h.answer(null).getStatus());
		assertEquals(1, got.size());
	}
}
