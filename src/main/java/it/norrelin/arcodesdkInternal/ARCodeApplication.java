/*
 * Holds the objects shared across an AR session. The text manager is created in the constructor;
 * the AR interface, plugins, notification and child browser arrive later through setters.
 * whenARReady queues callbacks until setAR supplies a non-null AR interface, then runs them in
 * insertion order. setDialogue also builds the SeacARInterface, so getARI returns null until it
 * has been called.
 */
package it.norrelin.arcodesdkInternal;

import com.phonegap.Notification;
import com.phonegap.plugins.childBrowser.ChildBrowser;
import com.norrelin.artrackingmobile.ARTrackingMobile.MyARInterface;
import com.norrelin.pgplugins.NativeInformer;

import it.norrelin.arcodesdk.ARCodeSDKActivity;

import java.util.Vector;

public class ARCodeApplication {

	private MyARInterface ar = null;
	private SeacARPlugin arPlugin;
	private TextManager textManager;
	/**
	 * Starts as "scan" until setCurrentSection changes it.
	 */
	private String currentSection = "scan";
	private NativeInformer ni;
	private SeacARInterface arInterface;
	private DialoguePlugin dialogue;
	private Notification notification = null;
	private ChildBrowser childBrowser;

	Vector<Runnable> readyCBs = new Vector<Runnable>();
	
	public ARCodeApplication(ARCodeSDKActivity ctx) {
		textManager = new TextManager(ctx);
		System.out.println("AR-Code application started");
	}
	
	public void whenARReady( Runnable cb ){
		if( ar != null ) cb.run();
		else readyCBs.add(cb);
	}
	
	public TextManager getTextManager(){
		return textManager;
	}
	
	/**
	 * The queue is emptied even when ar is null, so callbacks queued before a null call are
	 * dropped without running. Once ar is set, whenARReady runs new callbacks at once.
	 */
	public void setAR( MyARInterface ar ){
		this.ar = ar;
		if( ar != null )
			for( Runnable cb : readyCBs ){
				cb.run();
			}
		readyCBs.removeAllElements();
	}
	
	public MyARInterface getAR(){
		return ar;
	}

	public void setCurrentSection( String tag ){
		this.currentSection = tag;
	}
	
	public String getCurrentSection(){
		return currentSection;
	}
	
	public void setNativeInformer( NativeInformer ni ){
		this.ni = ni;
	}
	
	public NativeInformer getNativeInformer(){
		return ni;
	}
	
	public void setARPlugin( SeacARPlugin arPlugin ){
		this.arPlugin = arPlugin;
	}
	
	public SeacARPlugin getARPlugin(){
		return arPlugin;
	}

	public void setDialogue( DialoguePlugin diaplugin ){
		dialogue = diaplugin;
		arInterface = new SeacARInterface(dialogue);
	}

	public SeacARInterface getARI(){
		return arInterface;
	}
	
	public void setNotification( Notification notif ){
		notification = notif;
	}	
	
	public Notification getNotification(){
		return notification;
	}

	public void setChildBrowser( ChildBrowser cbrowse ){
		childBrowser = cbrowse;
	}	
	
	public ChildBrowser getChildBrowser(){
		return childBrowser;
	}
	
}
