package com.norrelin.deacode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edit-mode rows have a minus sign that rotates to reveal a delete confirmation.
 */
public class ARDownloadsEditAdapter extends ARDownloadsBaseAdapter {
	public ARDownloadsEditAdapter(ARCodeApplication app, JSONArray data, ARCampaignManipulator adel) {
		super(adel, data, app);
	}

	public View getCampaignView(int pos, View convertView, ViewGroup parent) {
		// ottengo un riferimento alla campaign
		final JSONObject campaign = data.optJSONObject(pos);

		// scrap vecchia vista se la tonalità della struttura è cambiata
		if(convertView != null) {
			// Only a view tagged "editmode" is recycled, so a row built for view mode is never
			// reused here.
			String tag = (String)convertView.getTag();
			if(tag == null || !tag.equals("editmode"))
				convertView = null;
		}

		// riutilizzo la vista vecchia o *ne creo una*
		RelativeLayout v;
		// The row is inflated without attaching it, because the ListView adds it itself.
		if(convertView == null || !(convertView instanceof RelativeLayout)) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = (RelativeLayout) vi.inflate(R.layout.settings_downloads_element, parent, false);
		} else
			v = (RelativeLayout) convertView;

		final AQuery aq = new AQuery(v);

		TextView tv = (TextView) v.findViewById(R.id.element_text);
		ImageView iv = (ImageView) v.findViewById(R.id.element_image);

		// ottengo gli attributi della campaign
		String clipIcon = campaign.optString("banner_icon");
		String label = campaign.optString("title");

		// adesso assegna
		aq.id(tv).text(label);

		// una riga riutilizzata riparte come una nuova: meno non ruotato, conferma nascosta
		v.findViewById(R.id.element_minus).clearAnimation();
		v.findViewById(R.id.element_delete_confirm).setVisibility(View.GONE);

		// il click sulla riga ruota il meno e mostra la conferma di eliminazione
		v.setOnClickListener(firstMinusClick);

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

		// la conferma elimina la campaign
		v.findViewById(R.id.element_delete_confirm).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View view) {
				// The campaign is captured per row, so the confirmation deletes the campaign of
				// this row.
				dad.deleteCampaign(campaign);
			}
		});

		return v;
	}

	/**
	 * The first tap turns the minus from 0 to 90 degrees in 300 ms, and fill-after keeps it
	 * rotated. The listener is swapped only when the animation ends, so a tap during those 300 ms
	 * restarts this animation.
	 */
	private final OnClickListener firstMinusClick = new OnClickListener() {
		@Override public void onClick(final View v) {
			// 0.5 relative to self pivots the rotation on the view's centre.
			RotateAnimation ra = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(300);
			ra.setFillAfter(true);
			ra.setInterpolator(new AccelerateDecelerateInterpolator());
			ra.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					// appena lo ho ruotato metto i controlli
					v.setOnClickListener(secondMinusClick);
					v.findViewById(R.id.element_delete_confirm).setVisibility(View.VISIBLE);
				}
			});

			// fa partire l'animazione del meno
			View minus = v.findViewById(R.id.element_minus);
			minus.startAnimation(ra);
		}
	};

	/**
	 * The second tap reverses the rotation and hides the confirmation again.
	 */
	private final OnClickListener secondMinusClick = new OnClickListener() {
		@Override public void onClick(final View v) {
			RotateAnimation ra = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(300);
			ra.setFillAfter(true);
			ra.setInterpolator(new AccelerateDecelerateInterpolator());
			ra.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					// appena lo ho ruotato nascondo la conferma
					v.setOnClickListener(firstMinusClick);
					// GONE also removes the confirmation from the layout.
					v.findViewById(R.id.element_delete_confirm).setVisibility(View.GONE);
				}
			});

			// fa partire l'animazione del meno
			View minus = v.findViewById(R.id.element_minus);
			minus.startAnimation(ra);
		}
	};
}
