package com.norrelin.deacode;

import org.json.JSONArray;

/**
 * Le righe della collection: titolo e icona, come nei download.
 */
public class PARCollectionAdapter extends ARDownloadsViewAdapter {

	public PARCollectionAdapter(ARCodeApplication app, JSONArray data, ARCampaignManipulator adel) {
		super(app, data, adel);
	}
}
