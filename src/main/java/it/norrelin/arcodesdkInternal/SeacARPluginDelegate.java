/*
 * Callbacks through which SeacARPlugin passes the web app's data and requests to the native side:
 * account, category, campaign and country lists, start-up and error notices, badges, analytics
 * events, special URLs, sharing, the store, progress, web content, video, input and galleries.
 * Every method except arPluginNotifyAnalytics receives the calling plugin as its first argument.
 * Only arPluginGetBackendConfiguration and arPluginFilterOptions return a value to the plugin; the
 * rest are void.
 */
package it.norrelin.arcodesdkInternal;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What SeacARPlugin hands on from the web app to the native side.
 */
public interface SeacARPluginDelegate {
	public void arPluginHasAccountInformation(SeacARPlugin plugin, JSONObject accountInfo);
	public void arPluginHasUpdatedCategories(SeacARPlugin plugin, JSONArray categories);
	public void arPluginHasNewAvailableCampaigns(SeacARPlugin plugin, JSONArray campaigns);
	public void arPluginHasNewAvailableCountries(SeacARPlugin plugin, JSONArray countries);
	public void arPluginHasNewFeaturedCampaign(SeacARPlugin plugin, JSONObject featuredCampaign);
	public void arPluginRegisteredUserCategories(SeacARPlugin plugin);
	public void arPluginInited(SeacARPlugin plugin);
	public void arPluginNetworkError(SeacARPlugin plugin, boolean showMessage);
	public void arPluginNotifyGPSAuthError(SeacARPlugin plugin);
	public void arPluginSetBadgeForSection(SeacARPlugin plugin, int badgeNumber, String sectionName);
	public void arPluginNotifyDownloadStop(SeacARPlugin plugin, String campaignId);
	public void arPluginSetGUIVisible(SeacARPlugin plugin, boolean visible);
	/**
	 * The only callback with no plugin argument; it takes the event's category, action, label and
	 * numeric value.
	 */
	public void arPluginNotifyAnalytics(String category, String action, String label, long value);
	public void arPluginHandleSpecialURL(SeacARPlugin plugin, String scheme, String command, String params);
	public void arPluginWantsToShare(SeacARPlugin plugin, JSONObject options);
	public void arPluginGoToStore(SeacARPlugin plugin);
	public void arPluginSaveImageToLibrary(SeacARPlugin plugin, String filepath);
	public JSONObject arPluginGetBackendConfiguration(SeacARPlugin plugin);
	/**
	 * The implementation gets the options object and returns a JSONObject to the plugin in its
	 * place.
	 */
	public JSONObject arPluginFilterOptions(SeacARPlugin plugin, JSONObject opts);
	public void arPluginSetOptions(SeacARPlugin plugin, JSONObject opts);
	public void arPluginShowProgress(SeacARPlugin plugin, double progress);
	public void arPluginHideProgress(SeacARPlugin plugin);
	public void arPluginShowURL(SeacARPlugin plugin, String url, boolean fullScreen, boolean transparent, boolean allowLandscape, boolean forceLandscape);
	public void arPluginShowBundleURL(SeacARPlugin plugin, String url, boolean fullScreen, String queryString, boolean transparent, boolean allowLandscape, boolean forceLandscape);
	/**
	 * Takes the page as an HTML string with a base URL instead of an address. It keeps the
	 * fullScreen, transparent and landscape flags of the URL variants and adds noBounce and
	 * isYoutube.
	 */
	public void arPluginShowHTML(SeacARPlugin plugin, String baseUrl, boolean fullScreen, String htmlString, boolean transparent, boolean noBounce, boolean isYoutube, boolean allowLandscape, boolean forceLandscape);
	public void arPluginSendEventToOverlay(SeacARPlugin plugin, String eventName, JSONObject params);
	public void arPluginShowVideoPlayerURL(SeacARPlugin plugin, String url);
	public void arPluginShowVideoPlayerPath(SeacARPlugin plugin, String path);
	public void arPluginShowInputBox(SeacARPlugin plugin, String value);
	/**
	 * The four gallery callbacks share one signature and take the JSON options whole;
	 * HorizontalGalleryActivity reads an "images" array of paths from such options.
	 */
	public void arPluginShowHorizontalGallery(SeacARPlugin plugin, JSONObject options);
	public void arPluginShowVerticalGallery(SeacARPlugin plugin, JSONObject options);
	public void arPluginShowContinuousHorizontalGallery(SeacARPlugin plugin, JSONObject options);
	public void arPluginShowContinuousVerticalGallery(SeacARPlugin plugin, JSONObject options);
}
