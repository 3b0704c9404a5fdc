/*
 * Lists the campaigns the SDK reports as available, opens a chosen one as a detail fragment
 * stacked over the list, and serves as the ARCampaignManipulator those screens call to delete,
 * download or close a campaign. The list arrives asynchronously after onCreate, while the ListView
 * exists only after onCreateView, so the adapter is built by whichever of the two finishes second.
 */
package com.norrelin.deacode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import it.norrelin.arcodesdk.ARCodeSDK;
import it.norrelin.arcodesdk.ARJSONArrayListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PARCollectionFragment extends Fragment implements AdapterView.OnItemClickListener, ARCampaignManipulator {

	/**
	 * Result code set on the host activity by downloadCampaign just before the activity finishes.
	 */
	public static final int MANUAL_DOWNLOAD=9999;
	
	private ARCodeApplication app=null;
	private ARCodeSDK _sdk=null;
	private JSONArray _data=null;
	private ListView _list=null;
	private PARCollectionAdapter _adapter=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_collection, null);

		_list =(ListView)view.findViewById(R.id.collection_listview);
		_list.setOnItemClickListener(this);
		 
		// Covers the list arriving before the view exists; the UI-thread callback skipped the
		// adapter then because _list was still null.
		if(_data!=null)
			populateAdapter();
		
		GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().sendView("Collection View");
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app=(ARCodeApplication)getActivity().getApplication();
		_sdk=app.getSDK();
		
		// With no SDK the list is never requested and the progress view stays visible.
		if(_sdk!=null)
			_sdk.getAvailableCampaignList(new ARJSONArrayListener(){
				public void run(){
					// the listener delivers the list in its own _data field
					PARCollectionFragment.this._data=_data;
					// The adapter is built through runOnUiThread, because the listener is not
					// assumed to run on the UI thread; a closed fragment has no activity and skips it.
					if(getActivity()!=null)
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								populateAdapter();
							}
						});
				}
			});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back button
		View button = getView().findViewById(
				R.id.btn_downloads_back); 
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		});


	}

	/**
	 * Builds a new adapter over the current _data on each call and hides the progress indicator;
	 * the fragment itself is handed to the adapter as its third argument.
	 */
	private void populateAdapter() {
		if(_list!=null) {
			_adapter=new PARCollectionAdapter(
					app,
					_data,
					this);
			_list.setAdapter(_adapter);
			// the list's container, since getView() is still null when onCreateView calls this
			((View) _list.getParent()).findViewById(R.id.element_progress).setVisibility(View.GONE);
		}
	}


	@Override 
	public void onItemClick(AdapterView<?> adapterView,	View view, int position, long id) {
		JSONObject campaign=(JSONObject)_adapter.getItem(position);
		
		if(campaign!=null) {
			
			FragmentTransaction fragmentTransaction=getActivity().getSupportFragmentManager().beginTransaction();
			PARCampaignFragment cfrag=new PARCollectionElement();
			cfrag.setCampaign(campaign);
			cfrag.setDad(this);
			
			configureAnimations(fragmentTransaction);
			// The entry is named after the campaign id so popMeOut can match it later.
			fragmentTransaction.addToBackStack(campaign.optString("campaignId"));
			// The detail is added rather than replacing this fragment, so the list stays
			// underneath and shows again when the entry is popped.
			fragmentTransaction.add(R.id.collection_frame,cfrag);
			fragmentTransaction.commit();
			
		}
		
		
	}
	
	public void configureAnimations(FragmentTransaction fragmentTransaction){
        
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        
        fragmentTransaction.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }
	


	@Override
	public void deleteCampaign(JSONObject campaign) {
		// Objects carrying a campaigns key are left alone; only the others are passed to the SDK
		// for removal.
		if(!campaign.has("campaigns")) {
			
			_sdk.removeCampaign(campaign);
			
		}
	}
	

	@Override
	public void popMeOut(String campaignId) {
		// Reads the bottom back stack entry, so at least one must exist; popBackStack removes the
		// top one, the same entry while a single detail is open.
		FragmentManager.BackStackEntry bse=getActivity().getSupportFragmentManager().getBackStackEntryAt(0);
		if(bse.getName().equals(campaignId)) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		
	}


	@Override
	public void downloadCampaign(final JSONObject campaign) {
		_sdk.downloadCampaign(campaign);
		getActivity().setResult(MANUAL_DOWNLOAD);
		getActivity().finish();
	}

}
