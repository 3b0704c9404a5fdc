package com.norrelin.deacode;

import org.json.JSONObject;

/**
 * Interfaccia per manipolare le campaign.
 */
public interface ARCampaignManipulator {
	/**
	 * Elimina la campaign indicata dallo storage locale
	 * @param campaign
	 */
	void deleteCampaign(JSONObject campaign);
	
	/**
	 * Scarica la campaign indicata. Se è di tipo multipla o composita scarica tutte le campaign
	 * contenute.
	 * @param campaign
	 */
	void downloadCampaign(JSONObject campaign);
	
	/**
	 * Callback Chiude la scheda della campagna e ritorna al menù principale.
	 * @param id - identifica univocamente la campagna.
	 */
	void popMeOut(String id);
}
