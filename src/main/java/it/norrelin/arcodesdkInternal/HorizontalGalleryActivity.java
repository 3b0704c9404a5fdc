/*
 * Shows a pager of images. onCreate parses the "options" intent extra as JSON, hands each string
 * of its "images" array to a GalleryAdapter, and places a ViewPager on that adapter beneath the
 * layout's other views. Layout and ids are looked up by name in the application's package through
 * resourceId. Close finishes the activity; previous and next move the pager by one page.
 */
package it.norrelin.arcodesdkInternal;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages through the images named by the "images" paths of the "options" extra (the options given
 * to SeacARPlugin.showGallery), with close, previous and next buttons.
 */
public class HorizontalGalleryActivity extends Activity {

	protected ViewPager pager;
	protected GalleryAdapter adapter = new GalleryAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(resourceId("arcodesdk_gallery_layout", "layout"));

		try {
			// Malformed JSON throws JSONException, which is only printed, so the gallery opens
			// with the pages added before the error. A missing "images" array gives no pages at
			// all.
			JSONArray images = new JSONObject(getIntent().getStringExtra("options")).optJSONArray("images");
			for (int i = 0; images != null && i < images.length(); i++)
				adapter.addSource(images.getString(i));
		} catch (JSONException e) {
			System.out.println("GalleryActivity: bad options: " + e);
		}

		pager = new ViewPager(this);
		pager.setAdapter(adapter);
		ViewGroup root = (ViewGroup) findViewById(resourceId("arcodesdk_gallery_relative_layout", "id"));
		// Index 0 makes the pager the first child drawn, so the close, previous and next buttons
		// stay on top of it.
		root.addView(pager, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		findViewById(resourceId("arcodesdk_gallery_close", "id")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(resourceId("arcodesdk_gallery_prev", "id")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewPager clamps the index, so previous on the first page and next on the last
				// page leave the pager where it is.
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		findViewById(resourceId("arcodesdk_gallery_next", "id")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});
	}

	private int resourceId(String name, String type) {
		// getIdentifier returns 0 when the package has no resource of that name and type.
		return getResources().getIdentifier(name, type, getApplication().getPackageName());
	}
}
