/*
 * Detail card of a campaign that can be downloaded: it reuses PARCampaignFragment's card with its
 * own layout and adds a download button that passes the campaign to the dad's downloadCampaign.
 */
package com.norrelin.deacode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Scheda di una campaign disponibile: il download passa dal dad.
 */
public class PARCollectionElement extends PARCampaignFragment {

	@Override
	protected int getLayout() {
		return R.layout.fragment_campaign_collection_element;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// The layout must hold campaign_download, since no null check guards this call.
		v.findViewById(R.id.campaign_download).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				dad.downloadCampaign(campaign);
			}
		});

		return v;
	}
}
