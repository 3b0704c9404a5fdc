package it.norrelin.arcodesdk;

import org.json.JSONObject;

/**
 * Entry point for campaign operations. Listener-based methods return their result through the
 * listener: it is a Runnable whose result is placed with setData and read from _data inside run().
 * Methods taking a JSONObject expect a campaign object as returned by the list methods; the ById
 * variants take only the campaign id. Operations without a listener report progress and outcome
 * through the ARCodeSDKDelegate set with setARCodeSDKDelegate.
 */
public interface ARCodeSDK
{
    /**
     * Asynchronously gets country list where campaigns are available.  
     *  
     * @param listener A listener to receive the callback and handle the list. 
     */
    public void getAvailableCountries(ARJSONArrayListener listener);
    
    /**
     * Gets current campaign.
     * 
     * @param listener A listener to receive the callback and handle the campaign. 
     */
    public void getCurrentCampaign(ARJSONArrayListener listener);
    
    /**
     * Asynchronously gets currently available campaigns.
     * 
     * @param listener A listener to receive the callback and handle the list. 
     */
    public void getAvailableCampaignList(ARJSONArrayListener listener);
    
    /**
     * Asynchronously gets currently downloaded campaigns.
     * 
     * @param listener A listener to receive the callback and handle the list. 
     */
    public void getDownloadedCampaigns(ARJSONArrayListener listener);
    
    /**
     * Asynchronously gets the data urls of the given campaign.
     * 
     * @param campaign The campaign;
     * @param listener A listener to receive the callback and handle the list. 
     */
    public void getDataURLS(JSONObject campaign, ARJSONArrayListener listener);
    
    /**
     * Asynchronously returns if the given campaign is downloaded.
     * 
     * @param campaign The campaign;
     * @param listener A listener to receive the callback and handle the result. 
     */
    public void isCampaignDownloaded(JSONObject campaign, ARBooleanListener listener);
    
    /**
     * Asynchronously downloads the given campaign.
     * 
     * @param campaign The campaign to download.
     */
    public void downloadCampaign(JSONObject campaign);
    
    /**
     * Asynchronously cancels the downloading of the given campaign.
     * 
     * @param campaign The campaign to cancel.
     */
    public void cancelDownload(JSONObject campaign);
    
    /**
     * Asynchronously launches the given campaign.
     * 
     * @param campaign The campaign to launch.
     */
    public void launchCampaign(JSONObject campaign);
    
    /**
     * Asynchronously removes the given campaign.
     * 
     * @param campaign The campaign to remove.
     */
    public void removeCampaign(JSONObject campaign);
    
    // Async utility, by campaign id
    
    /**
     * Asynchronously cancels the downloading of the given campaign.
     * 
     * @param campaignId The id of the campaign to cancel.
     */
    public void cancelDownloadById(String campaignId);
    
    /**
     * Asynchronously launches the given campaign.
     * 
     * @param campaignId The id of the campaign to launch.
     */
    public void launchCampaignById(String campaignId);
    
    /**
     * Asynchronously removes the given campaign.
     * 
     * @param campaignId The id of the campaign to remove.
     */
    public void removeCampaignById(String campaignId);
    
    // Utility
    
    /**
     * Sets an ARCodeSDKDelegate to get notified of communication with CMS and its methods
     * 
     * @param ARCodeSDKDelegate The delegate object.
     */
    public void setARCodeSDKDelegate(ARCodeSDKDelegate ARCodeSDKDelegate);
    
    /**
     * Sets the preferred location of the current campaign in order to track it during the scan operations (barcode, qr code, etc...).
     * It needs to be a country or a location identifier in order to proceed with the scan.
     * Typical identifiers are for example Italy, IT.
     * 
     * @param locationName The location name identifier (IT, Italy, italy, itALy, aLY, etc...)
     */
    public void setPreferredLocation(String locationName);
    
    /**
     * Gets the preferred location of the current campaign in order to track it during the scan operations (barcode, qr code, etc...).
     * 
     * @param listener A listener to receive the callback and handle the location. The location can be a country name or an identifier. Typical identifiers are for example Italy, IT.
     */
    public void getPreferredLocation(ARStringListener listener);
    
    /**
     * Tries a search operations for codes (barcodes and qr codes) if the device has camera
     */
    public void searchNow();
    
    /**
     * Takes a screenshot 
     */
    public void screenshot(ARBitmapListener listener);
}
