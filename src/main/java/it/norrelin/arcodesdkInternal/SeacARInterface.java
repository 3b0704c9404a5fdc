package it.norrelin.arcodesdkInternal;

import org.json.JSONObject;

/**
 * The SDK's side of its dialogue with the web app: each method calls one function of the page's
 * SCore.sdk object through the DialoguePlugin, its arguments as JSON text. A function that
 * answers gets the reply callback as its last argument.
 */
public class SeacARInterface {

	private static final String PAGE = "SCore.sdk.";

	private final DialoguePlugin dialogue;

	public SeacARInterface(DialoguePlugin dialogue) {
		this.dialogue = dialogue;
	}

	/** The call's JavaScript; with a reply, its last argument is the request's %s. */
	private static String call(String function, boolean reply, Object... args) {
		StringBuilder js = new StringBuilder();
		for (Object arg : args) {
			if (js.length() > 0)
				js.append(", ");
			js.append(arg instanceof String ? JSONObject.quote((String) arg) : String.valueOf(arg));
		}
		if (!reply)
			return PAGE + function + "(" + js + ")";
		String escaped = js.toString().replace("%", "%%");
		return PAGE + function + "(" + escaped + (escaped.length() > 0 ? ", " : "") + "%s)";
	}

	/** Sends a call that has no answer. */
	private void send(String function, Object... args) {
		dialogue.requestObject(call(function, false, args), null);
	}

	public void getMessages(DialogueRunnable cb) {
		dialogue.requestObjectAsync(call("getMessages", true), cb);
	}

	public void getPreferredLanguage(DialogueRunnable cb) {
		dialogue.requestObjectAsync(call("getPreferredLanguage", true), cb);
	}

	public void updateAvailableCampaignList() {
		send("updateAvailableCampaignList");
	}

	public void updateAvailableCountries() {
		send("updateAvailableCountries");
	}

	public void isCampaignDownloaded(String campaignId, int advId, DialogueRunnable cb) {
		dialogue.requestObjectAsync(call("isCampaignDownloaded", true, campaignId, advId), cb);
	}

	public void getDownloadedCampaigns(DialogueRunnable cb) {
		dialogue.requestArrayAsync(call("getDownloadedCampaigns", true), cb);
	}

	public void getDataURLS(JSONObject campaign, DialogueRunnable cb) {
		dialogue.requestArrayAsync(call("getDataURLS", true, campaign), cb);
	}

	public void getPreferredLocation(DialogueRunnable cb) {
		dialogue.requestObjectAsync(call("getPreferredLocation", true), cb);
	}

	public void setPreferredLocation(String code) {
		send("setPreferredLocation", code);
	}

	public void downloadCampaign(String campaignId, String campaign, JSONObject extraData) {
		send("downloadCampaign", campaignId, campaign, extraData);
	}

	public void cancelDownload(String campaignId) {
		send("cancelDownload", campaignId);
	}

	public void launchCampaign(String campaignId) {
		send("launchCampaign", campaignId);
	}

	public void removeSingleCampaign(String campaignId) {
		send("removeSingleCampaign", campaignId);
	}

	public void deactivateCurrentTarget() {
		send("deactivateCurrentTarget");
	}

	public void getCurrentCampaignMetadata(DialogueRunnable cb) {
		dialogue.requestObjectAsync(call("getCurrentCampaignMetadata", true), cb);
	}

	public void setActionsFromCampaign(JSONObject campaign) {
		send("setActionsFromCampaign", campaign);
	}
}
