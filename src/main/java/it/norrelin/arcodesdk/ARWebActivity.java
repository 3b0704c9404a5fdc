/*
 * Shows web content in a WebView and sets it up from the starting intent's extras. A URL is
 * loaded, or supplied HTML is shown, and options choose fullscreen, transparency, scaling and
 * orientation. The layout and its view ids are looked up by name at runtime. The nested
 * WebViewClient does three things: it refreshes the back, forward and external buttons at each
 * page start, runs a stored query script after each page finishes, and turns "seacar:" links into
 * reflective calls to public op_ methods. Those op_ methods end the activity, and two of them
 * first decode Base64 data into a result intent with code 5550.
 */
package it.norrelin.arcodesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.AQuery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class ARWebActivity extends Activity {
	private int activityWebLayoutId;
	private int dialogWebviewId;
	private int webButtonBackId;
	private int webButtonForwardId;
	private int webButtonExternalId;
	
	private WebView webview = null;
	private String injectQ = null;
	private View backButton = null;
	private View forwardButton = null;
	private View externalButton = null;	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The activity must be started with an extras bundle. Missing booleans read as false, and
        // a missing action or URL gets the defaults set just below.
        Bundle extras = getIntent().getExtras(); 
        
        boolean fullscreen = extras.getBoolean("ARWebActivity.FULLSCREEN");
        boolean transparent = extras.getBoolean("ARWebActivity.TRANSPARENT");
        boolean noscale = extras.getBoolean("ARWebActivity.NOSCALE");
        String action = extras.getString("ARWebActivity.ACTION");
        // The action is later matched with endsWith, so a value like "X.OPENURL" selects the same
        // branch as "OPENURL".
        if( action == null ) action = "OPENURL";
        String url = extras.getString("ARWebActivity.URL");
        if( url == null ) url = "";

        boolean allowLandscape = extras.getBoolean("ARWebActivity.ALLOWLANDSCAPE");
        boolean forceLandscape = extras.getBoolean("ARWebActivity.FORCELANDSCAPE");
        		
        // Portrait is the default. forceLandscape wins over allowLandscape, so if both are true
        // the result is sensor landscape.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        if( forceLandscape ) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if( allowLandscape ) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        
        // Android requires requestWindowFeature to be called before setContentView, so this step
        // must stay above the layout inflation.
        if( fullscreen){
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
       	}
       	
       	setTitle("");

        // Names are resolved in the host application's package at runtime, and getIdentifier
        // returns 0 for a name that is not present there.
        activityWebLayoutId = getResources().getIdentifier("arcodesdk_activity_arweb", "layout", getApplication().getPackageName());
        dialogWebviewId = getResources().getIdentifier("arcodesdk_dialog_webview", "id", getApplication().getPackageName());
        webButtonBackId = getResources().getIdentifier("arcodesdk_web_button_back", "id", getApplication().getPackageName());
        webButtonForwardId = getResources().getIdentifier("arcodesdk_web_button_forward", "id", getApplication().getPackageName());
        webButtonExternalId = getResources().getIdentifier("arcodesdk_web_button_external", "id", getApplication().getPackageName());

        setContentView(activityWebLayoutId);  	        	        
        
        if( transparent ) getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        
        webview = (WebView)findViewById(dialogWebviewId);

       	webview.getSettings().setJavaScriptEnabled(true);
       	webview.getSettings().setSavePassword(false);
       	webview.getSettings().setSaveFormData(false);
       	webview.getSettings().setDomStorageEnabled(true);
       	// With LOAD_NO_CACHE, each load ignores the HTTP cache.
       	webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With noscale, the zoom controls and the wide viewport are left off, so the page keeps
        // its own scale.
        if( !noscale ){
	       	webview.getSettings().setBuiltInZoomControls(true);
	       	webview.getSettings().setLoadWithOverviewMode(true);
	       	webview.getSettings().setUseWideViewPort(true);
	       	webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	   	}


        webview.requestFocus();
        webview.requestFocusFromTouch();
        
        webview.setWebChromeClient(new ARWebChromeClient());

        webview.setWebViewClient(new ARWebClient());
        
		// The first attempt sends the URL with its MIME type and closes this activity. If no app
		// handles that pair, it retries with the URL alone and leaves this activity open. A second
		// failure is only logged.
		webview.setDownloadListener(new DownloadListener() {
		    @Override 
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength ) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        try{
			        intent.setDataAndType(Uri.parse(url), mimetype);
			        ARWebActivity.this.startActivity(intent);
			        ARWebActivity.this.finish();
			    }catch( ActivityNotFoundException e ){
			    	try{
			        	intent.setData(Uri.parse(url));
			        	ARWebActivity.this.startActivity(intent);			    		
			    	}catch( ActivityNotFoundException e2 ){
			    		System.out.println("ARWebActivity: onDownloadStart: ActivityNotFoundException: " + e2 );
			    	}
			    }
		    }
		});

		if( action.endsWith("OPENURL") ){
			if( url.startsWith("file://") ){
	    		int qidx = url.indexOf("?");
	    		if( qidx >= 0 ){
	    			String qs = url.substring(qidx+1);
	    			url = url.replaceFirst("\\?.*$", "");
	    			injectQ = String.format("javascript:window.forcedQ=\"%s\";if( !!window.onForcedQ) window.onForcedQ();", qs);
	    		}
			}
			webview.loadUrl(url);
		}else if( action.endsWith("SHOWHTML") ){
			String html = extras.getString("ARWebActivity.HTML");
			if( html != null ){
				if( url != null && url.length() > 0 )
					webview.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
				else
					loadHTML(html);
			}
		}

		AQuery aq = new AQuery(this);
		
		backButton = findViewById(webButtonBackId);
		forwardButton = findViewById(webButtonForwardId);
		externalButton = findViewById(webButtonExternalId);
    			
		// AQuery binds the clicks by method name, so goBack, goForward and openExternal must stay
		// public with those exact names. The buttons stay disabled until onPageStarted enables
		// them; in fullscreen they are hidden instead.
		if( !fullscreen ) {
			aq.id(backButton).clicked(this, "goBack");
			aq.id(forwardButton).clicked(this, "goForward");
			aq.id(externalButton).clicked(this, "openExternal");
			backButton.setEnabled(false);
	    	forwardButton.setEnabled(false);
	    	externalButton.setEnabled(false);
		}else{
			backButton.setVisibility(View.GONE);
			forwardButton.setVisibility(View.GONE);
			externalButton.setVisibility(View.GONE);
		}
	}
		
    /**
     * Copies each page console message to standard output and keeps the base class's return value.
     */
    private class ARWebChromeClient extends WebChromeClient {
    	@Override
    	public boolean onConsoleMessage(ConsoleMessage consoleMessage){
    		boolean res = super.onConsoleMessage(consoleMessage);
    		System.out.println("INNER LOG " + consoleMessage.message());
    		return res;
    	}
    }
    
    private class ARWebClient extends WebViewClient {
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
    		super.onReceivedError(view, errorCode, description, failingUrl);
    		System.out.println("INNER LOG ERROR " + description);
    	}
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon){
    		super.onPageStarted(view, url, favicon);
    		
    	    // Button states follow the history at each page start. The external button is disabled
    	    // only when the current URL is exactly "about:blank".
    	    if( backButton != null )
	    		if( webview.canGoBack() ) backButton.setEnabled(true);
	    		else backButton.setEnabled(false);
    	    if( forwardButton != null )
	    		if( webview.canGoForward() ) forwardButton.setEnabled(true);
	    		else forwardButton.setEnabled(false);
    	    if( externalButton != null )
	    		if( webview.getUrl() != null && webview.getUrl().equals("about:blank") ) externalButton.setEnabled(false);
	    		else externalButton.setEnabled(true);
    		
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url){
    		super.onPageFinished(view, url);
    		
    		// injectQ is never cleared, so the script runs after every finished page, including
    		// later navigations.
    		if( injectQ != null )
    			webview.loadUrl(injectQ);
    	}
        
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL was handled, so a seacar link is never
            // loaded as a page, even when no matching method exists. Any other URL gets the base
            // client's answer.
            boolean accepted = true;

            // seacar:<name>/<data> calls the public op_<name>(String) method via reflection
            if (url.startsWith("seacar:")) {

            	// "seacar:<name>/<data>" has no authority, so it is read as "seacar://<name>/<data>"
            	Uri uri = Uri.parse(url.replaceFirst("^seacar:(?!//)", "seacar://"));
            	
            	String operation = "op_" + uri.getHost();
            	String data = uri.getPath();
            	if( data != null && data.length() > 1 )	
            		data = data.substring(1);
            	
		    	Method method = null;
		    	try {
					// getMethod finds only public methods, inherited ones included, that take
					// exactly one String. An unknown name is logged, and nothing is invoked.
					method = ARWebActivity.this.getClass().getMethod( operation, String.class );
				} catch (SecurityException e) {
				    System.out.println("shouldOverrideUrlLoading EXCEPTION: security exception");
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					System.out.println("shouldOverrideUrlLoading EXCEPTION: no such method " + operation);
					e.printStackTrace();
				}
                                    
            if( method != null ){
            try{
                	// An exception thrown inside an op_ method arrives wrapped in
                	// InvocationTargetException and is only logged.
                	method.invoke(ARWebActivity.this, data);
                }catch( IllegalArgumentException e  ){
                	System.out.println("shouldOverrideUrlLoading EXCEPTION:  " + e );
                    e.printStackTrace();
                }catch( IllegalAccessException e ){
            	    System.out.println("shouldOverrideUrlLoading EXCEPTION: " + e );
                    e.printStackTrace();
                }catch( InvocationTargetException e  ){
                    System.out.println("shouldOverrideUrlLoading EXCEPTION:  " + e );
                    e.printStackTrace();
                }
            }

            }else{
	            
	            accepted = super.shouldOverrideUrlLoading(view, url);

            }

            return accepted;
        }
    }
    
    /**
     * Called through the AQuery click binding and from onBackPressed.
     */
    public void goBack(){
    	if( webview != null && webview.canGoBack() ) webview.goBack();
    }
    
    public void goForward(){
    	if( webview != null && webview.canGoForward() ) webview.goForward();
    }
    
    
    /**
     * Hands the page currently shown to whatever app handles ACTION_VIEW for its URL.
     */
    public void openExternal(){
    	if( webview == null || webview.getUrl() == null) return;
    	
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webview.getUrl()));
        startActivity(browserIntent);    	
    }
   
    @Override
    public void onBackPressed(){
    	// Back first walks the WebView history, and only closes the activity once there is none
    	// left.
    	if( webview != null && webview.canGoBack() ){
    		goBack();
    	}else{
	    	super.onBackPressed();
    	}
    }
      
	public void loadUrl(String url) {
		webview.loadUrl(url);
	}
    
	public void loadHTML(String html) {
		// base64, as the data URL would read '#' and '%' in plain text as URL syntax
		webview.loadData(Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
	}


	/**
	 * Reachable from the page as "seacar:closeWebView"; the data is ignored.
	 */
	public void op_closeWebView( String data ){
		finish();    	
	}

	/**
	 * The data is Base64 of UTF-8 text. Base64.decode throws on malformed input, and in that case
	 * no result is set but the activity still finishes. The caller sees result code 5550 with type
	 * "sharedata".
	 */
	public void op_shareData( String data ){
		try{
			byte[] bdata = Base64.decode(data, Base64.DEFAULT);
			String text = new String(bdata, "UTF-8");

			Intent triggerIntent = new Intent();
			triggerIntent.putExtra("type", "sharedata");
			triggerIntent.putExtra("data", text);
			setResult(5550, triggerIntent);
		}catch( Exception e ){
			e.printStackTrace();
		    System.out.println("EXCEPTION in op_shareData");
		}
		finish();    	
	}

	/**
	 * Same flow as op_shareData, but the result intent carries type "executeinternaloperation".
	 */
	public void op_executeInternalOperation( String data ){
		try{
			byte[] bdata = Base64.decode(data, Base64.DEFAULT);
			String text = new String(bdata, "UTF-8");

			Intent triggerIntent = new Intent();
			triggerIntent.putExtra("type", "executeinternaloperation");
			triggerIntent.putExtra("data", text);
			setResult(5550, triggerIntent);
		}catch( Exception e ){
			e.printStackTrace();
		    System.out.println("EXCEPTION in op_executeInternalOperation");
		}
		finish();    	
	}

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Home item closes the activity instead of navigating up.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
	            finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }	
}
