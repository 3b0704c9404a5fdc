/*
 * Pages through campaigns from a JSON array for a ViewPager, with each page built by the
 * activity's createDisambiguationPage. setPrimaryItem keeps currentCampaign pointing at the page
 * on screen. The click handlers act on that campaign through the application's SeacARInterface and
 * AR interface. clickedUpdate shows at most one dialog at a time, offering to download or launch.
 */
package it.norrelin.arcodesdkInternal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import it.norrelin.arcodesdk.ARCodeSDKActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ARDisambiguationAdapter extends PagerAdapter {
	private AlertDialog myAlertDialog;
	
	JSONArray campaigns = null;
	JSONObject currentCampaign = null;
	ARCodeApplication app;

	private ARCodeSDKActivity act;
	
	public ARDisambiguationAdapter( JSONArray campaigns, ARCodeApplication app, ARCodeSDKActivity act ) {
		this.app = app;
		this.campaigns = campaigns;
		this.act = act;
	}

	public JSONObject getCurrentCampaign() {
		return currentCampaign;
	}
	
	@Override
	public int getCount() {
		return campaigns == null ? 0 : campaigns.length();
	}
	
	@Override
    public boolean isViewFromObject(View view, Object key) {
        // instantiateItem returns the page View itself as its key, so an identity check is enough.
        return view == key;
    }

	@Override
    public Object instantiateItem(ViewGroup container, final int position) {
		// An entry that is not a JSON object gets no page, and null is returned as its key.
		JSONObject campaign = campaigns.optJSONObject(position);
		View v = null;
		
		if( campaign != null ){
			v = act.createDisambiguationPage(campaign, container, this);
			container.addView(v);
		}
		
        return v;
    }
 
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// currentCampaign stays null until the pager first calls this, and every click handler
		// reads it.
		currentCampaign = campaigns == null ? null : campaigns.optJSONObject(position);
	}
	

	public void clickedUpdate(View v) {
		// Stops dialogs from stacking. A dialog cancelled with back stops showing, so a later
		// click can open a new one.
		if( myAlertDialog != null && myAlertDialog.isShowing() ) return;
		
		final TextManager tm = app.getTextManager();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setTitle(tm.localizedMessage("form.generic.error.title"));
		// For a campaign titled "Tour", the message reads "\"Tour\"" followed by the localized
		// new-version text.
		builder.setMessage(String.format("\"%s\" %s", currentCampaign.optString("title"), tm.localizedMessage("warning.new_version.text")));
		builder.setPositiveButton(tm.localizedMessage("button.update"), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int arg1) {
		    	clickedDownload(null);
            	dialog.dismiss();	
				myAlertDialog = null;
		    }
		});
		builder.setNegativeButton(tm.localizedMessage("cancel.button"), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int arg1) {
				clickedLaunch(null);
            	dialog.dismiss();	
				myAlertDialog = null;
		    }
		});
		builder.setCancelable(true);
		myAlertDialog = builder.create();
		myAlertDialog.show();
		
	}
	
	/**
	 * The order matters: the campaign's actions are set, results are refreshed from its "catchoom"
	 * array, and only then is it launched by "campaignId". The View argument is unused, which is
	 * why the dialog passes null.
	 */
	public void clickedLaunch(View v) {
		app.getARI().setActionsFromCampaign( currentCampaign );
		app.getAR().actualizeResults(currentCampaign.optJSONArray("catchoom"));
		app.getARI().launchCampaign(currentCampaign.optString("campaignId"));
	}

	/**
	 * Passes the id, the "campaign" field and the whole campaign object, then refreshes the AR
	 * results from "catchoom".
	 */
	public void clickedDownload(View v) {
		app.getARI().downloadCampaign(currentCampaign.optString("campaignId"), currentCampaign.optString("campaign"), currentCampaign );
		app.getAR().actualizeResults(currentCampaign.optJSONArray("catchoom"));		
	}

}
