// Stand-in for the AR tracking engine's camera and render view: a plain black view that runs
// the operations scheduled on it.
package com.norrelin.artrackingmobile.ARTrackingMobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class ARView extends FrameLayout {

	private final MyARFragment fragment;

	public ARView(Context context, MyARFragment fragment) {
		super(context);
		this.fragment = fragment;
		setBackgroundColor(Color.BLACK);
	}

	/** Runs the operation on the next frame; "makeScreenshot" reports the view's pixels. */
	public void scheduleOperationNameWithParams(final String name, JSONObject params) {
		if (!"makeScreenshot".equals(name))
			return;
		post(new Runnable() {
			@Override
			public void run() {
				int w = Math.max(getWidth(), 1);
				int h = Math.max(getHeight(), 1);
				Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				draw(new Canvas(shot));
				ByteBuffer buffer = ByteBuffer.allocate(w * h * 4);
				shot.copyPixelsToBuffer(buffer);
				buffer.rewind();
				JSONObject data = new JSONObject();
				try {
					data.put("buffer", buffer);
					data.put("w", w);
					data.put("h", h);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fragment.notifyEvent(AREventType.AR_SCREENSHOTREADY, data);
			}
		});
	}
}
