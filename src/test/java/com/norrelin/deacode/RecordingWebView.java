package com.norrelin.deacode;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL and JavaScript that a web view is given, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

	public final List<String> loaded = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loaded.add(url);
		super.loadUrl(url);
	}
}
