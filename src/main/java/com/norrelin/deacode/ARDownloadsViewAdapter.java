package com.norrelin.deacode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only rows showing each campaign's title and icon.
 */
public class ARDownloadsViewAdapter extends ARDownloadsBaseAdapter {

	public ARDownloadsViewAdapter(ARCodeApplication app, JSONArray data, ARCampaignManipulator adel) {
		super(adel, data, app);
	}

	public View getCampaignView(int pos, View convertView, ViewGroup parent) {
		// ottengo un riferimento alla campaign
		JSONObject campaign = data.optJSONObject(pos);
		
		// scrap vecchia vista se la tonalità della struttura è cambiata
		if(convertView != null) {
			// Only a view tagged "viewmode" is recycled, so rows from edit mode are rebuilt after
			// switching modes.
			String tag = (String)convertView.getTag();
			if(tag == null || !tag.equals("viewmode"))
				convertView = null;
		}

		// riutilizzo la vista vecchia o *ne creo una*
		RelativeLayout v;
		if(convertView == null || !(convertView instanceof RelativeLayout)) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = (RelativeLayout) vi.inflate(R.layout.settings_downloads_element_viewmode, parent, false);
		} else
			v = (RelativeLayout) convertView;

		AQuery aq = new AQuery(v);

		TextView tv = (TextView) v.findViewById(R.id.element_text);
		ImageView iv = (ImageView) v.findViewById(R.id.element_image);

		// ottengo gli attributi della campaign
		String clipIcon = campaign.optString("banner_icon");
		String label = campaign.optString("title");

		// adesso assegna
		aq.id(tv).text(label);

		// metto un'immagine se è disponibile
		if(clipIcon.length() > 0 && (clipIcon.startsWith("http://") || clipIcon.startsWith("https://"))) {
			// The icon is loaded only for http or https URLs, with file and memory caching. Other
			// values show the placeholder.
			ImageOptions opts = new ImageOptions();
			opts.fileCache = true;
			opts.memCache = true;
			opts.animation = AQuery.FADE_IN;

			aq.id(iv).progress(R.id.element_progress).image(clipIcon, opts);	
		} else
			aq.id(iv).image(R.drawable.img_placeholder_small_res);

		return v;
	}
}
