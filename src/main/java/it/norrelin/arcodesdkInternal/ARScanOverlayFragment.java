/*
 * Shows a state-specific overlay above the scanner, driven by ARStateMachine through the
 * ARStateMachineGUI callbacks. When the machine posts enteringState, the fragment rebuilds its one
 * subview from the host activity's factory methods and localizes its text. It then fades the whole
 * overlay in if the state has a subview, or out if it has none. pleaseHide and pleaseShow let the
 * host hold the overlay hidden, and _pleaseHidden blocks every fade-in in between. Download
 * progress is stored in _progressLevel and applied to the bar found in the Found view.
 * attachToStateMachine must run before onActivityCreated, and the host must be an
 * ARCodeSDKActivity.
 */
package it.norrelin.arcodesdkInternal;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;

import it.norrelin.arcodesdk.ARCodeSDKActivity;
import it.norrelin.arcodesdkInternal.ARStateMachine.State;

public class ARScanOverlayFragment extends Fragment implements
Animation.AnimationListener,ARStateMachineGUI {

	/**
	 * Bar of the Found subview; forgetDownloadRow nulls it on every rebuild, so progress reaches
	 * only a Found view.
	 */
	private ProgressBar _progress;
	ARCodeApplication app=null;
    /**
     * Last progress fraction, expected in 0..1, kept so a rebuilt Found view starts at the current
     * level.
     */
    double _progressLevel=0;
    /**
     * Both animations are reused and reset before each start; their listener and 300 ms duration
     * are set in onActivityCreated.
     */
    AlphaAnimation _fadeinAnimation = new AlphaAnimation(0.0f , 1.0f ) ;
    AlphaAnimation _fadeoutAnimation = new AlphaAnimation(1.0f , 0.0f );
    /**
     * The subview now shown; it is removed from its parent before the next one is added.
     */
    View _currentSubView = null;

    BoldProcessor bProcessor=new BoldProcessor();
    
    /**
     * Set by pleaseHide and cleared only by pleaseShow; while true, fadeIn does nothing.
     */
    boolean _pleaseHidden=false;
    /**
     * True from fadeOut until that fade ends or a fadeIn clears it; onAnimationEnd uses it to tell
     * a finished fade-out from a cancelled one.
     */
    boolean _fadingOut=false;
    
    // Strips a leading and a trailing '*' from localized texts
    private class BoldProcessor extends TextProcessor{
		@Override
		public String processText(String input) {
			// Only edge asterisks go: "*Title*" becomes "Title", while "a*b" is unchanged.
			return input.replaceAll("(^\\*)|(\\*$)", "");
		}
		@Override
		public String processKey(String input) {
			return input;
		}
	}
    

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast throws ClassCastException unless the host is an ARCodeSDKActivity.
		ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity) getActivity();
		return sdkActivity.createOverlayView( inflater, container );
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity) getActivity();
		app = sdkActivity.getARCodeApplication();
		
		_fadeinAnimation.setAnimationListener(this);
		_fadeoutAnimation.setAnimationListener(this);
		_fadeinAnimation.setDuration(300);
		_fadeoutAnimation.setDuration(300);
		
		// Registration happens only if attachToStateMachine ran first. If the machine is already
		// in Start, setState ignores the repeat and enteringState is not called, so no subview
		// appears until the next transition.
		if( _stateMachine!=null ){
			
			_stateMachine.setGui(this);

			_stateMachine.setState( State.Start );
			
			View v = this.getView();
			if( v!=null ){
				// A tap anywhere on the overlay goes to eventTapped, which restarts the search
				// from Start, NotFound or NetError.
				v.setOnClickListener( new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					_stateMachine.eventTapped( null );
    				}
    			});
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if( _stateMachine != null ){
	        // Rebuilds the subview so the activity can inflate it for the new configuration;
	        // visibility and fades are left as they are.
	        rebuildSubViewForState(_stateMachine.getState());
		}
	}
	
	/**
	 * Returns null, and leaves the root empty, for states without a subview (Invalid, Launch,
	 * Tracking, Searching, CloudSearching) and while detached.
	 */
	private View rebuildSubViewForState(State state){
		ViewGroup root = (ViewGroup) this.getView();
		
    	if( _currentSubView != null ){
    		ViewGroup parent = (ViewGroup) _currentSubView.getParent();
    		if( parent != null )
    			parent.removeView( _currentSubView );
    	}
    	
    	View sv = subViewForState( state );
    	_currentSubView = sv;
    	
    	if( sv != null )
    		root.addView( sv );
    	
    	return sv;
	}

	@Override
	public void onDetach()
	{
		if( _stateMachine!=null ){
			// Stops the machine posting enteringState to a detached fragment; setGui also cancels
			// the machine's pending fallback timer.
			_stateMachine.setGui(null);
		}
		super.onDetach();
	}
	
	private View subViewForState(State state) {
		
		if( getActivity() == null )
			return null;
		
		TextManager tm = app.getTextManager();
		
		View v = null;
		ViewGroup root = (ViewGroup) this.getView();
		
		// Dropped before any view is built, so a non-Found view never receives progress.
		forgetDownloadRow();
		ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity) getActivity();
		
		switch( state ){
		case Start:
			v = sdkActivity.createStateViewForStart( root );
			tm.localizeView(v,bProcessor);
			break;
		case Found:
			v = sdkActivity.createStateViewForFound( root );
			tm.localizeView(v,bProcessor);
			grabDownloadRow( v );
			break;
		case NotFound:
			v = sdkActivity.createStateViewForNotFound( root );
			tm.localizeView(v,bProcessor);
			break;
		case NetError:
			v = sdkActivity.createStateViewForNetError( root );
			tm.localizeView(v,bProcessor);
			break;
		case Disambiguation:
			// Unlike the other views, the disambiguation view is not passed through the
			// TextManager here.
			v = createDisambiguator( root );
			break;
		default:
			break;
		}
		
		return v;
	}
	
	private View createDisambiguator(ViewGroup parent) {
		
		if( this.getActivity() == null || _stateMachine==null )
			return null;
		
		ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity) getActivity();
		return sdkActivity.createDisambiguationView( parent, _stateMachine.getCampaignsToDisambiguate() );
	}

	/**
	 * Takes the first ProgressBar and the first Button found depth-first in the Found view, so
	 * that layout needs a Button.
	 */
	private void grabDownloadRow(View v){
		_progress = (ProgressBar) findViewByClass( (ViewGroup)v, ProgressBar.class );
        // Applies the stored level; enteringState then posts a reset to 0 after this update.
        updateProgress( _progressLevel );
        
        View cancelButton = findViewByClass( (ViewGroup)v, Button.class );
        
        cancelButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( _stateMachine!=null ){
					// Cancels the current campaign's download by its "campaignId", then disables
					// the button and bar so the cancel can't be sent twice.
					app.getARI().cancelDownload( _stateMachine.getCurrentCampaign().optString("campaignId") );
					v.setEnabled(false);
					if( _progress!=null )
						_progress.setEnabled(false);
				}
			}
		});
	}
	
	// Depth-first search for the first descendant that is an instance of the given class
	public View findViewByClass(ViewGroup root, Class<?> toFind){
		int chCount = root.getChildCount();
		View res;
		// A child is tested before its own subtree, and that whole subtree is searched before the
		// next sibling, so a match nested in child 0 wins over child 1 itself.
		for( int i=0; i<chCount; i++ ){
			res = root.getChildAt(i);
			if( toFind.isInstance(res) ){
				return res;
			}else if( res instanceof ViewGroup ){
				res = findViewByClass( (ViewGroup)res, toFind );
				if( res != null )
					return res;
			}
		}
		return null;
	}
	
	private void forgetDownloadRow(){
		_progress = null;
	}

	protected void fadeInIfNeeded(){
		View v = this.getView();
		
		// Fades only when hidden or still fading out, so entering several states in a row does
		// not restart the animation.
		if( v.getVisibility() != View.VISIBLE || _fadingOut ){
			fadeIn();
		}
	}
	
	protected void fadeOutIfNeeded(){
		View v = this.getView();
		
		// A view that is still fading out is VISIBLE, so a second call restarts the fade-out.
		if( v.getVisibility() == View.VISIBLE ){
			fadeOut();
		}
	}

    private void fadeIn(){
    	if (!_pleaseHidden) {
    		View v = this.getView();
    		// Cleared first, so when the cut-short fade-out ends, onAnimationEnd leaves the view
    		// shown.
    		_fadingOut = false;
    		_fadeinAnimation.reset();
    		v.clearAnimation();
    		v.setVisibility( View.VISIBLE );
    		v.startAnimation(_fadeinAnimation);
    	}
    }
    
    private void fadeOut() {
    	View v = this.getView();
    	// Set before starting, so onAnimationEnd turns the view GONE when this fade completes.
    	_fadingOut = true;
    	_fadeoutAnimation.reset();
    	v.clearAnimation();
    	v.startAnimation( _fadeoutAnimation );
    }
    
	@Override
	public void onAnimationEnd(Animation animation) {
		
		View v = this.getView();
		
		// The view stays VISIBLE while fading out and becomes GONE only here, so fadeOutIfNeeded
		// still sees it as visible until the fade ends. A fade-out that a fade-in cut short
		// leaves the view shown.
		if( _fadeoutAnimation == animation && _fadingOut )
		{
			_fadingOut = false;
	    	v.setVisibility(View.GONE);
	    }
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		View v = this.getView();
	    
	    if( _fadeinAnimation == animation )
	    {
	    	v.setVisibility(View.VISIBLE);
	    }
	}

	
	/**
	 * Clears the hide hold, but keeps the overlay hidden in Searching, Launch and Tracking; when
	 * not added, the hold stays set.
	 */
	public void pleaseShow() {
		if( _stateMachine==null )
			return;

		if( this.getActivity() != null && this.isAdded() ){
			_pleaseHidden = false;
			if( _stateMachine.getState() != State.Searching &&
				_stateMachine.getState() != State.Launch &&
				_stateMachine.getState() != State.Tracking ){
					fadeIn();
			}
		}
	}
	
	/**
	 * Starts a fade-out immediately, so the view must exist when this is called.
	 */
	public void pleaseHide(){
		_pleaseHidden = true;
		fadeOut();
	}
	
	@Override
	public void enteringState(State state) {
		
		// Transitions reaching a fragment that is not attached or not yet set up are dropped, so
		// the overlay can show an old state until the next one.
		if( app == null || this.getActivity() == null || !this.isAdded() )
			return;
		
		View v = rebuildSubViewForState(state);

		if( v != null ){
			fadeInIfNeeded();
		}else{
			fadeOutIfNeeded();
        }
		
		if( state==State.Found )
		{
			// Each entry into Found starts the bar at zero.
			updateProgress( 0.0 );
		}
		
        ARCodeSDKActivity sdkActivity = (ARCodeSDKActivity) getActivity();
        if( sdkActivity != null )
        	sdkActivity.overlayStateChanged( state.name() );
	}

	/**
	 * Banner, mode selector and resetProgress calls have no effect in this overlay.
	 */
	@Override
	public void hideBanner() {
	}

	@Override
	public void hideModeSelector() {
	}

	@Override
	public void showModeSelector() {
	}

	@Override
	public void runOnUiThread(Runnable task) {

		// Tasks posted while detached are dropped.
		if( this.getActivity() != null )
			this.getActivity().runOnUiThread(task);
	}

	@Override
	public void resetProgress() {
	}

	@Override
	public void updateProgress(final double progress)
	{
			// Both the stored level and the bar change on the UI thread; with no activity, even
			// the stored level is not updated.
			if( this.getActivity() != null )
				this.getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run()
				{
			        _progressLevel = progress;
			        if( _progress!=null ){
			        	// Example: progress 0.427 with max 100 gives setProgress(42), the fraction
			        	// being truncated.
			        	_progress.setProgress( (int)(_progressLevel*_progress.getMax()) );
			        }	
				}
			});
	}
	
	/**
	 * Set by attachToStateMachine; stays null if the fragment is never attached.
	 */
	private ARStateMachine _stateMachine = null;
	@Override
	public void attachToStateMachine(ARStateMachine stateMachine) {
		_stateMachine = stateMachine;
	}
}
