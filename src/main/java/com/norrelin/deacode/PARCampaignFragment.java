/*
 * Builds the detail card of one campaign from the JSON object given to setCampaign: title,
 * description, size and, for http or https addresses only, the banner image. Back calls the dad's
 * popMeOut with the campaign's id; delete calls deleteCampaign and then popMeOut. setCampaign and
 * setDad must both be called before the view is made, because onCreateView and both click handlers
 * read the fields with no null check.
 */
package com.norrelin.deacode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import org.json.JSONObject;

/**
 * Scheda di una campaign scaricata: back e delete passano dal dad.
 */
public class PARCampaignFragment extends Fragment {
	protected JSONObject campaign = null;
	protected ARCampaignManipulator dad = null;

	public void setCampaign(JSONObject campaign) {
		this.campaign = campaign;
	}

	public void setDad(ARCampaignManipulator dad) {
		this.dad = dad;
	}

	/**
	 * Subclasses swap the layout here; the layout must hold btn_campaign_back, while
	 * campaign_delete may be absent and is then skipped.
	 */
	protected int getLayout() {
		return R.layout.fragment_campaign_downloaded;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayout(), container, false);
		AQuery aq = new AQuery(v);

		aq.id(R.id.campaign_title).text(campaign.optString("title"));
		aq.id(R.id.campaign_description).text(campaign.optString("description"));
		aq.id(R.id.campaign_size).text(campaign.optString("size"));

		// come nelle righe, l'immagine arriva solo da http o https
		String banner = campaign.optString("banner_icon");
		// A campaign with no banner_icon key fails both prefix checks, so the layout's own image
		// stays in place.
		if(banner.startsWith("http://") || banner.startsWith("https://")) {
			ImageOptions opts = new ImageOptions();
			opts.fileCache = true;
			opts.memCache = true;
			opts.animation = AQuery.FADE_IN;
			aq.id(R.id.campaign_banner).image(banner, opts);
		}

		// torna alla lista
		v.findViewById(R.id.btn_campaign_back).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				dad.popMeOut(campaign.optString("campaignId"));
			}
		});

		// elimina la campaign e chiude la scheda
		View delete = v.findViewById(R.id.campaign_delete);
		if(delete != null)
			delete.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					dad.deleteCampaign(campaign);
					// deleteCampaign runs before popMeOut; in the tests this sends
					// removeSingleCampaign and then a new getDownloadedCampaigns request.
					dad.popMeOut(campaign.optString("campaignId"));
				}
			});

		return v;
	}
}
