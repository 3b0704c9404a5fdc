/*
 * Launches the app through its package's launch intent, which must resolve to PARActivity, then
 * checks the main screen that the activity builds. Before the checks it dumps the window's view
 * tree to standard output and renders the decor view into target/screen.png for inspection.
 * printTree walks the hierarchy depth first, indenting each level by two more spaces and marking
 * views that are not shown.
 */
package com.norrelin.deacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (the package's launch intent), prints the screen's view tree
 * and writes target/screen.png. README: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherShowsMainScreenAndHandsOverTheSdk() throws Exception {
		// The cast holds only while the manifest's application class is ARCodeApplication; any
		// other class makes it throw ClassCastException.
		ARCodeApplication app = (ARCodeApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(PARActivity.class.getName(), launch.getComponent().getClassName());
		PARActivity activity = new AppHarness().activity;

		View root = activity.getWindow().getDecorView();
		printTree(root, "");
		// The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
		// is zero, so the window must already be laid out.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// mkdirs returns false when the directory already exists, which is harmless here.
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		assertNotNull(activity.findViewById(R.id.btn_scan));
		assertNotNull(activity.findViewById(R.id.arcodesdk_central_fragment));
		assertSame(root, activity.appView.getRootView());
		// The application hands out the activity itself as the SDK.
		assertSame(activity, app.getSDK());
	}

	private static void printTree(View v, String indent) {
		// Ids of zero or less, such as View.NO_ID, are skipped; a positive id with no resource
		// entry would make getResourceEntryName throw.
		String id = v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + (v.isShown() ? "" : " (hidden)"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTree(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
