/*
 * Callbacks through which ARStateMachine reports transitions and progress; runOnUiThread lets the
 * machine, running on timer and caller threads, reach the UI thread.
 */
package it.norrelin.arcodesdkInternal;

import it.norrelin.arcodesdkInternal.ARStateMachine.State;

public interface ARStateMachineGUI {
	public void hideBanner();
	public void showModeSelector();
	public void hideModeSelector();
	public void runOnUiThread( Runnable task );
	public void enteringState( State state );
	public void resetProgress();
	public void attachToStateMachine( ARStateMachine stateMachine );
	public void updateProgress(double progress);
}
