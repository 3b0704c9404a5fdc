package com.norrelin.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Frames in src/test/assets/www/xr/car: img_08/09/10 red, green, blue; ray_08/09/10 yellow, cyan, magenta. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XRaySurfaceViewTest {
	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00, CYAN = 0xff00ffff;
	XRaySurfaceView v = new XRaySurfaceView(RuntimeEnvironment.getApplication());

	/** An 80x60 view showing frames 08, 09, 10 (frame 0 loaded), its surface created and sized. */
	void ready(float sensitivity) throws Exception {
		v.layout(0, 0, 80, 60);
		v.setRoot(true, "xr/");
		v.set360("car", "img", ".png", "img", new int[] {8, 9, 10}, sensitivity);
		v.setFrame(0);
		v.setXRay("ray", "mask.png");
		v.surfaceCreated(v.getHolder());
		v.surfaceChanged(v.getHolder(), 0, 80, 60);
	}

	Bitmap draw() {
		Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		v.onDraw(new Canvas(b));
		return b;
	}

	void touch(int action, float x, float y) {
		v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	Thread thread() throws Exception {
		Field f = XRaySurfaceView.class.getDeclaredField("thread");
		f.setAccessible(true);
		return (Thread) f.get(v);
	}

	/** Destroys the surface from another thread, so that a render thread that never stops can't hang the test. */
	@After
	public void destroy() throws Exception {
		Thread t = new Thread(() -> v.surfaceDestroyed(v.getHolder()));
		t.setDaemon(true);
		if (thread() != null) t.start();
		t.join(5000);
	}

	@Test
	public void showsFrameWithCentredXRayWindowWhileItsSurfaceLives() throws Exception {
		ready(1);
		assertTrue(thread().isAlive());
		Bitmap b = draw();
		assertEquals(YELLOW, b.getPixel(40, 30)); // window centre: x-ray frame
		assertEquals(YELLOW, b.getPixel(40, 17)); // diameter is half the height: 15..45
		assertEquals(RED, b.getPixel(40, 12));
		assertEquals(RED, b.getPixel(2, 2));
		destroy();
		assertFalse(thread().isAlive());
	}

	@Test
	public void callsOutOfOrderThrowAndFrameNumbersArePaddedToTheLargerEnd() throws Exception {
		try { v.set360("car", "img", ".png", "img", new int[] {8}, 1); fail(); }
		catch (Exception e) { assertEquals("set360 must be called after setRoot", e.getMessage()); }
		v.setRoot(true, "xr/");
		try { v.setXRay("ray", "mask.png"); fail(); }
		catch (Exception e) { assertEquals("setXRay must be called after set360", e.getMessage()); }
		try { v.setFrame(0); fail(); }
		catch (Exception e) { assertEquals("setFrame must be called after set360 or setXRay", e.getMessage()); }
		v.layout(0, 0, 80, 60);
		v.set360("car", "img", ".png", "img", new int[] {10, 9, 8}, 1);
		v.setFrame(2); // img_08.png
		v.setXRay("ray", "mask.png"); // reloads the frame with its x-ray
		v.surfaceChanged(v.getHolder(), 0, 80, 60);
		Bitmap b = draw();
		assertEquals(YELLOW, b.getPixel(40, 30));
		assertEquals(RED, b.getPixel(2, 2));
	}

	@Test
	public void framesNotFromAssetsLeaveTheViewBlack() throws Exception {
		v.layout(0, 0, 80, 60);
		v.setRoot(false, "xr/");
		v.set360("car", "img", ".png", "img", new int[] {8, 9, 10}, 1);
		v.setFrame(0);
		v.setXRay("ray", "mask.png");
		assertEquals(0xff000000, draw().getPixel(40, 30));
	}

	@Test
	public void draggingOutsideTheWindowTurnsFramesBothWays() throws Exception {
		ready(0.75f); // 80 * 0.75 / 3 frames: 20 px a frame
		touch(MotionEvent.ACTION_DOWN, 70, 5);
		touch(MotionEvent.ACTION_MOVE, 25, 5); // -45 px: 2 frames on, 5 px carried
		Bitmap b = draw();
		assertEquals(BLUE, b.getPixel(40, 30)); // the window is hidden while turning
		touch(MotionEvent.ACTION_MOVE, 10, 5); // -15 px, plus the 5 carried: 1 on, wraps to frame 0
		assertEquals(RED, draw().getPixel(2, 2));
		touch(MotionEvent.ACTION_MOVE, 55, 5); // +45 px: 2 back, wraps to frame 1
		assertEquals(GREEN, draw().getPixel(2, 2));
		touch(MotionEvent.ACTION_UP, 55, 5);
		assertEquals(CYAN, draw().getPixel(40, 30));
	}

	@Test
	public void draggingTheWindowKeepsItInsideTheViewAndCommitsOnRelease() throws Exception {
		ready(1);
		touch(MotionEvent.ACTION_DOWN, 40, 30);
		touch(MotionEvent.ACTION_MOVE, 90, -10); // centre clamped to (65, 15)
		Bitmap b = draw();
		assertEquals(YELLOW, b.getPixel(65, 15));
		assertEquals(RED, b.getPixel(40, 30));
		touch(MotionEvent.ACTION_UP, 90, -10);
		touch(MotionEvent.ACTION_DOWN, 65, 15);
		touch(MotionEvent.ACTION_MOVE, 45, 35); // from the committed (65, 15): (45, 35)
		b = draw();
		assertEquals(YELLOW, b.getPixel(45, 35));
		assertEquals(RED, b.getPixel(65, 15));
		v.setMask(0, 100, 40); // clamped by its new size: centre (20, 40)
		assertEquals(YELLOW, draw().getPixel(38, 40));
	}
}
