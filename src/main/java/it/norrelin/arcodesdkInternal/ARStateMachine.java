/*
 * Runs the scan lifecycle: each event method maps a trigger from the current state to a target,
 * and setState carries out the transition. A transition switches the three search kinds on
 * app.getAR(), posts enteringState to the GUI through its UI thread and may schedule a fallback.
 * Searching and CloudSearching fall to NotFound when their slot ends, NotFound and NetError return
 * to Start after the notification time, and Launch returns to Start after the launch slot.
 * _currentCampaign and _campaignsToDisambiguate keep event payloads that the GUI reads later.
 */
package it.norrelin.arcodesdkInternal;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARStateMachine {

	/**
	 * Volatile so event methods and getState read the latest state without the lock; Invalid until
	 * the first transition.
	 */
	protected volatile State _state = State.Invalid;
	protected ARStateMachineGUI _gui;
	protected Timer _timer = new Timer();
	/**
	 * All durations are in milliseconds: 5000 ms is how long NotFound and NetError stay before
	 * Start, 2000 ms the target search before NotFound, 10000 ms Launch before Start, and 20000 ms
	 * the cloud search before NotFound.
	 */
	protected long _notificationTime=5000;
	protected long _searchTimeSlot=2000;
	protected long _launchTimeSlot=10000;
	protected long _cloudTimeSlot=20000;
	/**
	 * Payload of the last eventStartDownload, and null again after eventFinishDownload.
	 */
	protected JSONObject _currentCampaign=null;
	protected JSONArray _campaignsToDisambiguate;
	
	protected ARCodeApplication app;
	
	public ARStateMachine( ARCodeApplication cApp ) {
		super();
		app = cApp;
	}
	
	public enum State
	{
		Invalid,
		Start,
		Launch,
		Tracking,
		Searching,
		Found,
		NotFound,
		NetError,
		Disambiguation,
		CloudSearching
	};
	
	public JSONArray getCampaignsToDisambiguate(){
		return _campaignsToDisambiguate;
	}
	
	public JSONObject getCurrentCampaign(){
		return _currentCampaign;
	}
	
	public long getNotificationTime(){
		return _notificationTime;
	}
	
	public long getSearchTimeSlot(){
		return _searchTimeSlot;
	}
	
	public long getLaunchTimeSlot(){
		return _launchTimeSlot;
	}
	
	public long getCloudTimeSlot(){
		return _cloudTimeSlot;
	}
	
	/**
	 * Only two keys are read. If "targetSearchSlot" is not a number, getLong throws, the error is
	 * printed, and "targetSearchSlotVuforia" is not read at all.
	 */
	public void setOptions( JSONObject options ){
		try {
			if( options.has("targetSearchSlot") ){
				_searchTimeSlot = options.getLong("targetSearchSlot");
			}
			if( options.has("targetSearchSlotVuforia") ){
				_cloudTimeSlot = options.getLong("targetSearchSlotVuforia");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public State getState()
	{
		return _state;
	}
	
	/**
	 * Cancelling drops the pending fallback, so the machine stays in its state until the next
	 * event.
	 */
	public synchronized void setGui( ARStateMachineGUI gui )
	{
		_gui = gui;
		if( _timer !=null )
			_timer.cancel();
	}

	public synchronized void setState( final State state )
	{
		// Repeats are ignored: entering Searching while already Searching neither restarts its
		// 2000 ms slot nor notifies the GUI.
		if( state==_state || app==null || app.getAR()==null )
			return;
		
		// A java.util.Timer cannot schedule after cancel, so each transition gets a new one; this
		// also drops the previous state's fallback. Transitions are synchronized, as fallbacks run
		// on their timer's thread while events come from other threads.
		_timer.cancel();
		_timer = new Timer();
		
		// The GUI gets the state as an argument, because on the UI thread the task runs at once,
		// before _state is assigned below.
		if( _gui!=null ) _gui.runOnUiThread( new Runnable(){

				@Override
				public void run() {
					// Checked again when the task runs, since setGui(null) may come after posting.
					if( _gui!=null )
						_gui.enteringState(state);
				}
			}
		);
		
		switch( state ){
		case Start:
			app.getAR().setTargetSearchEnabled(false);
			app.getAR().setCodesSearchEnabled(false);
			app.getAR().setCloudSearchEnabled(false);
			app.getAR().executeOperationOnQueryWithParamsForCampaignId( "unloadCurrentTarget", null, null, null );
			break;
		case Launch:
			app.getAR().setTargetSearchEnabled(false);
			app.getAR().setCodesSearchEnabled(false);
			app.getAR().setCloudSearchEnabled(false);
			_timer.schedule(new TimerTask(){
					@Override
					public void run() {
						timerFired( State.Start );
					}
				},
				_launchTimeSlot
			);
			break;
		case Tracking:
			app.getAR().setTargetSearchEnabled(false);
			app.getAR().setCodesSearchEnabled(false);
			app.getAR().setCloudSearchEnabled(false);
			break;
		case Searching:
			app.getAR().commitSearch();
			app.getAR().setTargetSearchEnabled(true);
			app.getAR().setCodesSearchEnabled(false);
			app.getAR().setCloudSearchEnabled(false);
			_timer.schedule(new TimerTask(){
					@Override
					public void run() {
						timerFired( State.NotFound );
					}
				},
				_searchTimeSlot
			);
			break;
			
		case CloudSearching:
			app.getAR().commitSearch();
			app.getAR().setTargetSearchEnabled(false);
			app.getAR().setCodesSearchEnabled(false);
			app.getAR().setCloudSearchEnabled(true);
			_timer.schedule(new TimerTask(){
					@Override
					public void run() {
						timerFired( State.NotFound );
					}
				},
				_cloudTimeSlot
			);
			break;
		case Found:
			app.getAR().setTargetSearchEnabled(false);
			app.getAR().setCloudSearchEnabled(false);
			app.getAR().setCodesSearchEnabled(false);
			break;
		case NotFound:
			app.getAR().setTargetSearchEnabled(false);
			app.getAR().setCodesSearchEnabled(false);
			app.getAR().setCloudSearchEnabled(false);
			_timer.schedule(new TimerTask(){
					@Override
					public void run() {
						timerFired( State.Start );
					}
				},
				_notificationTime
			);
			break;
		case NetError:
			app.getAR().setTargetSearchEnabled(false);
			app.getAR().setCodesSearchEnabled(false);
			app.getAR().setCloudSearchEnabled(false);
			_timer.schedule(new TimerTask(){
					@Override
					public void run() {
						timerFired( State.Start );
					}
				},
				_notificationTime
			);
			break;
		case Disambiguation:
			app.getAR().setTargetSearchEnabled(false);
			app.getAR().setCodesSearchEnabled(false);
			app.getAR().setCloudSearchEnabled(false);
			break;
		default:
			break;
		}
	
		// Assigned last; a fallback's setState call waits on the lock until this transition ends.
		_state=state;
	}

	/*
            timer itself
		*/
	public void timerFired( State target )
	{
		setState(target);
	}
	
	/*
				events
			*/
	public void eventTapped( JSONObject params )
    {
		// Only Start, NotFound and NetError react to a tap, all by starting a search; taps during
		// a search, tracking or download are ignored.
		switch( _state ){
		case Start:
			{
				setState(State.Searching);
			}
			break;	
		case NotFound:
			setState(State.Searching);
			break;
		case NetError:
			setState(State.Searching);
			break;
		default:
			break;
		}
    }
    public void eventEnableTargetSearchForOneSlot( JSONObject params )
    {
    	setState(State.Searching);
    }
    public void eventLaunch( JSONObject params )
    {
    	// Launch never overrides an active Tracking.
    	if (_state!=State.Tracking)
    		setState(State.Launch);
    }
    public void eventTrackingFound( JSONObject params )
    {
        setState(State.Tracking);
    }
    public void eventNetworkError( JSONObject params )
    {
    	// Errors outside an active search are ignored.
    	if( _state == State.Searching || _state == State.CloudSearching )
    		setState(State.NetError);
    }
    public void eventStartDownload( JSONObject params )
    {
        // Stored before the transition, so the Found view and its cancel button can read the
        // campaign.
        _currentCampaign = params;
        setState(State.Found);
    }
    public void eventFinishDownload( JSONObject params )
    {
    	_currentCampaign = null;
    	// A finished download leads to Launch unless already in Start, Tracking or Launch; Launch
    	// falls back to Start after its slot.
    	if (_state!=State.Start && _state!=State.Tracking && _state!=State.Launch )
    		setState(State.Launch);
    }
    public void eventScanShown( JSONObject params )
    {
        if( _state == State.Start || _state == State.NotFound || _state == State.NetError )
        	setState(State.Searching);
    }
    public void eventDisambiguateCampaigns( JSONObject params )
    {
    	// Null when "choices" is missing or not an array; stored even while Tracking, when the
    	// state does not change.
    	_campaignsToDisambiguate=params.optJSONArray("choices");
        if (_state!=State.Tracking)
        	setState(State.Disambiguation);
    }
    public void eventStartCloudSearch( JSONObject params )
    {
    	setState( State.CloudSearching );
    }
}
