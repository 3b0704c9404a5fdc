package com.norrelin.deacode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import it.norrelin.arcodesdk.ARCodeSDK;
import it.norrelin.arcodesdk.ARJSONArrayListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists downloaded campaigns. The edit button toggles between a view-mode adapter and an edit-mode
 * adapter.
 */
public class ARDownloadsFragment extends Fragment implements OnItemClickListener, ARCampaignManipulator {
	private enum State {
		INVALID,	// stato iniziale
		VIEW_MODE,	// modalità guardare la roba scaricata
		EDIT_MODE	// modalità eliminare campaign
	}
	
	private ListView _list = null;
	private JSONArray _data = null;
	private ARDownloadsBaseAdapter _adapter = null;
	
	private static final int DELETE_CAMPAIGN = 0;
	
	// reference all'SDK per rimuovere i dati
	private ARCodeSDK _sdk = null;
	/**
	 * The state stays INVALID until the first populateAdapter; while it is INVALID, the edit
	 * button does nothing.
	 */
	private State _state = State.INVALID;
	private ARCodeApplication app;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // richiedo un riferimento all'SDK
	    app = (ARCodeApplication)getActivity().getApplication();
	    _sdk = app.getSDK();
	    if(_sdk != null) {
	    	_sdk.getDownloadedCampaigns(new ARJSONArrayListener() {
	    		@Override public void run() {
	    			ARDownloadsFragment.this._data = _data;
	    			// The adapter is built on the UI thread because it touches the ListView; a
	    			// fragment closed before the answer has no activity and skips it.
	    			if (getActivity() != null)
	    				getActivity().runOnUiThread(new Runnable() {
	    				@Override public void run() {
	    					populateAdapter();
	    				}
	    			});
	    		}
	    	});
	    }
	}

	@Override
	public void onResume() {
        super.onResume();
        
        // Listeners are set here because getView() is non-null only after onCreateView.
        View backButton = getView().findViewById(R.id.btn_downloads_back);
        View editButton = getView().findViewById(R.id.btn_downloads_edit);

        backButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// torna indietro nell'activity
				getActivity().finish();
			}
		});
        
        editButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// se eravamo in modalità visualizzazione passo in modalità modifica e viceversa
				if(_state == State.VIEW_MODE)
					setState(State.EDIT_MODE);
				else if(_state == State.EDIT_MODE)
					setState(State.VIEW_MODE);
			}
        });
	}
	
	/**
	 * This updates the button's selected state. The adapter is rebuilt only when leaving a
	 * non-initial state, because populateAdapter itself calls this from INVALID and then builds
	 * the adapter.
	 */
	private void setState(State state) {
		if(state != _state) {
			// getView() is still null when onCreateView shows data that arrived before it
			View editButton = getView() != null ? getView().findViewById(R.id.btn_downloads_edit) : null;
			
			// cambio il button a seconda della modalità
			switch(state) {
				case EDIT_MODE:
					if(editButton != null)
						editButton.setSelected(true);
					break;

				case VIEW_MODE:
					if(editButton != null)
						editButton.setSelected(false);
					break;
					
				default: System.out.println("DOWNLOADS STATE BUG"); break; // it shouldn't happen
			}
			
			State pState = _state;
			_state = state;
			
			// se non siamo nello stato iniziale riconfiguro l'adapter per essere corretto
			if(pState != State.INVALID)
				populateAdapter();
		}
	}
	
	/**
	 * Fetches the campaigns again and swaps them into the current adapter, keeping the current
	 * mode.
	 */
	public void reloadData() {
		// mi recupero l'SDK
	    _sdk = app.getSDK();
		// refresho la lista
	    if(_sdk != null) {
	    	_sdk.getDownloadedCampaigns(new ARJSONArrayListener() {
	    		@Override public void run() {
	    			ARDownloadsFragment.this._data = _data;
	    			if (getActivity() != null)
	    				getActivity().runOnUiThread(new Runnable() {
	    				@Override public void run() {
	    					_adapter.setData(ARDownloadsFragment.this._data);
	    				}
	    			});
	    		}
	    	});
	    }
	}
	
	@Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_downloads_layout, null);
        
        _list = (ListView) v.findViewById(R.id.downloads_listview);
        _list.setOnItemClickListener(this);
        
        // registra per il context menu
        registerForContextMenu(_list);
        
        // Data may arrive before the view exists, and populateAdapter does nothing while _list is
        // null, so it is tried again here.
        if (_data != null)
            populateAdapter();
        
        GoogleAnalytics.getInstance(getActivity()).getDefaultTracker().sendView("Downloads View");
        
        return v;
    }
	
	/**
	 * Configura l'adapter in base alla modalità corrente.
	 */
	private void populateAdapter() {
		if(_list != null) {
			if(_state == State.INVALID)
				setState(State.VIEW_MODE);
			
			// Each mode gets a new adapter because rows differ in layout and behaviour.
			if(_state == State.EDIT_MODE)
				_adapter = new ARDownloadsEditAdapter(app, _data, this);
			else
				_adapter = new ARDownloadsViewAdapter(app, _data, this);
			
			_list.setAdapter(_adapter);
		}
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// prendi la campaign dall'adapter per passarmela
		final JSONObject campaign = (JSONObject) _adapter.getItem(position);
		
		// controlla che l'oggetto sia valido e che siamo in modalità visualizzazione
		if(campaign != null && _state == State.VIEW_MODE) {
			// creo un transaction manager
			FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
			
			// creo il fragment della campagna
			PARCampaignFragment cfrag = new PARCampaignFragment();
			// The back stack entry is named with campaignId; popMeOut compares against that name.
			cfrag.setCampaign(campaign);
			// comunico al PARCampaignFragment chi lo gestisce
			cfrag.setDad(this);
			
			// configuro le animazioni
			configureAnimations(t);
			
			// aggiungo al back stack con l'id della campagna
			t.addToBackStack(campaign.optString("campaignId"));
			
			// aggiungo il fragment nel contenitore
			t.add(R.id.downloads_frame, cfrag);
			
			// committo la transaction
			t.commit();
		}
	}

	public void configureAnimations(FragmentTransaction t) {
		t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		t.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	}
	
	/**
	 * Only campaigns without a "campaigns" key are removed and reloaded. Multiple campaigns are
	 * left untouched.
	 */
	@Override
	public void deleteCampaign(final JSONObject jobj) {
		// controlla che non sia una multipla perché se è multipla allora non si compone di un trigger 
		if(!jobj.has("campaigns")) {
			// faccio sparire il trigger
			_sdk.removeCampaign(jobj);
			
			// riprendo tutto
			reloadData();
		}
	}

	@Override
	public void popMeOut(final String id) {
		// prende la prima voce del back stack
		FragmentManager.BackStackEntry bse = getActivity().getSupportFragmentManager().getBackStackEntryAt(0);
		// Only the first back stack entry is checked, and the pop happens only if its name matches
		// id. getBackStackEntryAt(0) throws when the stack is empty.
		if(bse.getName().equals(id)) {
			// chiudi la scheda
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * This does nothing on the downloads screen.
	 */
	@Override
	public void downloadCampaign(final JSONObject campaign) {
	}
}
