/*
 * Tests ImageRecognitor with a shadow sensor manager. Each test adds an accelerometer, builds a
 * recognitor and feeds it samples given in g, scaled by 9.81, through every registered listener.
 * The tests cover the per-axis acceleration totals kept since resetAcceleration, the accelerometer
 * registration ending once the recognitor is collected, the projection-matrix update on a display
 * turn, and the sizes scaleImage returns.
 */
package com.norrelin.artrackingmobile.ImageRecognitors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.norrelin.artrackingmobile.ARCommon.QCARutils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ImageRecognitorTest {
	Application app = RuntimeEnvironment.getApplication();
	ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/**
	 * The sensor is added before construction so the new recognitor finds an accelerometer to
	 * register with.
	 */
	ImageRecognitor recognitor() {
		sensors.addSensor(accelerometer);
		return new ImageRecognitor(app);
	}

	/** Sends an accelerometer sample in g. */
	void sample(float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {x * 9.81f, y * 9.81f, z * 9.81f}).setTimestamp(1).build());
	}

	@Test
	public void sumsEachAxisAbsoluteChangeSinceReset() {
		ImageRecognitor r = recognitor();
		assertTrue(sensors.hasListener(sensors.getListeners().get(0), accelerometer));
		sample(0, 0, 1);
		sample(0.5f, 0, 1);
		sample(0, 0, -1); // totals 1, 0, 3
		// maxAcceleration gives the largest axis total, here z's: counting from zero, 0 to 1 adds
		// 1, 1 to 1 adds 0 and 1 to -1 adds 2.
		assertEquals(3, r.maxAcceleration(), 1e-5);
		r.resetAcceleration();
		sample(0, 1, -1); // changes from the last sample only
		// After the reset, (0, 0, -1) to (0, 1, -1) adds 1 on y only.
		assertEquals(1, r.maxAcceleration(), 1e-5);
		sample(2, 1, -1);
		// x goes from 0 to 2 and adds 2, which beats y's 1.
		assertEquals(2, r.maxAcceleration(), 1e-5);
	}

	@Test
	public void aDiscardedRecognitorLetsGoOfTheAccelerometer() throws Exception {
		recognitor();
		// The recognitor is not kept, so only garbage collection can end its registration;
		// collection is repeated up to 100 times because a single call need not collect it.
		for (int i = 0; i < 100 && !sensors.getListeners().isEmpty(); i++) {
			System.gc();
			System.runFinalization();
		}
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void rotationChangeUpdatesTheProjectionMatrixOnce() {
		recognitor();
		int before = QCARutils.getInstance().projectionMatrixUpdates;
		sample(0, 0, 1);
		// A sample with the rotation unchanged leaves the counter as it was.
		assertEquals(before, QCARutils.getInstance().projectionMatrixUpdates);
		shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		sample(0, 0, 1);
		sample(0, 0, 1);
		// Two samples after the turn to 90° raise the count by one, so the update follows the
		// change of rotation, not each sample.
		assertEquals(before + 1, QCARutils.getInstance().projectionMatrixUpdates);
	}

	@Test
	public void scaleImageFitsTheBoxTurnedToTheBitmapAndNeverEnlarges() {
		ImageRecognitor r = recognitor();
		int[][] cases = { // bitmap w, h -> expected w, h, in a (480, 640) box
				{2000, 1000, 640, 320}, {1000, 2000, 320, 640}, {1000, 900, 533, 480}, {100, 50, 100, 50}};
		for (int[] c : cases) {
			Bitmap b = r.scaleImage(Bitmap.createBitmap(c[0], c[1], Bitmap.Config.ARGB_8888), 480, 640);
			assertEquals(c[2] + "x" + c[3], b.getWidth() + "x" + b.getHeight());
		}
	}
}
