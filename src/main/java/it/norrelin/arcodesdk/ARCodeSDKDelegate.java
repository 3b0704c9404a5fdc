package it.norrelin.arcodesdk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks the host app implements and registers through setARCodeSDKDelegate. Methods returning
 * boolean tell the SDK whether the app handled the recognition. Download progress is a fraction
 * from 0 to 1, not 0 to 100. arcodesdk_OnSDKInited marks the point after which ARCodeSDK
 * functionality is available.
 */
public interface ARCodeSDKDelegate
{
    /**
     * The assigned ARCodeSDK has loaded and its functionalities are available now
     * 
     * @param ARCodeSDK The sender
     */
    public void arcodesdk_OnSDKInited(ARCodeSDK ARCodeSDK);

    /**
     * The app needs to download the campaign specified by the campaignId
     * 
     * @param campaignId The id of the campaign currently under download
     */
    public void arcodesdk_OnDownloadStart(String campaignId);
    
    /**
     * The app has finished downloading the campaign specified by the campaignId
     * 
     * @param campaignId The id of the downloaded campaign
     */
    public void arcodesdk_OnDownloadStop(String campaignId);
    
    /**
     * Returns the download progress (from 0 to 1)
     * 
     * @param percentage The download progress from 0 to 1
     */
    public void arcodesdk_OnDownloadProgress(double percentage);
    
    /**
     * Overlay state change (visible or invisible) of the sdk
     * 
     * @param state Overlay state
     */
    public void arcodesdk_OnOverlayStateChange(String state);
    
    /**
     * The app needs to save image to library/gallery (screenshot, robot)
     * 
     * @param imagePath The path of the image saved
     */
    public void arcodesdk_OnSaveImageToLibrary(String imagePath);
    
    /**
     * One of the gallery shots has been swiped, so perhaps you want to analyze the image with an image analyser engine
     * 
     * @param bases64Image The images
     * @return the recognition result
     */
    public boolean arcodesdk_OnImageRecognition(JSONArray bases64Image);
    
    /**
     * Notifies the visibility of the overlay
     * 
     * @param isVisible true If the overlay is visible
     */
    public void arcodesdk_OnGUIVisible(boolean isVisible);
    
    /**
     * The app needs to go to the store
     */
    public void arcodesdk_OnGoToStore();
    
    /**
     * The app needs to share content
     * 
     * @param content The content to share
     */
    public void arcodesdk_OnWantsToShare(JSONObject content);
    
    /**
     * The app needs to handle the codes recognition
     * 
     * @param codes the codes recognized
     * @return if a recognition has been made
     */
    public boolean arcodesdk_OnCodesRecognition(JSONArray codes);
    
    /**
     * The app needs to handle the ar code sdk urls
     * 
     * @param urlRecognized the scheme or the url recognized
     * @param urlName the name of url, if present, recognized
     * @param urlValue the value of the url, if present, recognized
     */
    public void arcodesdk_OnSpecialURL(String urlRecognized, String urlName, String urlValue);
    
    /**
     * The targets are being tracked, if this method is called isTracking is true, otherwise false.
     */
    public void arcodesdk_OnTrackingChanged(boolean isTracking);
    
    /**
     * Analytics event
     */
    public void arcodesdk_OnAnalytics(String action, String channel, String targetname, long delay_in_seconds);
    
    /**
     * When user or system turns off gps service, with this event, you know that gps service is off.
     */
    public void arcodesdk_OnGPSError();
}
