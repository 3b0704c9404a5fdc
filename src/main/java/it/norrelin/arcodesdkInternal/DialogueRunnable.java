/*
 * Base for one-shot reply handlers: DialoguePlugin sets the dialogue when registering, fills array
 * or object data from the reply, then runs it on the UI thread.
 */
package it.norrelin.arcodesdkInternal;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DialogueRunnable implements Runnable {
	protected JSONArray _arrayData=null;
	protected JSONObject _objectData=null;
	protected DialoguePlugin _dialogue=null;
	
	public void setArrayData( JSONArray data ){
		_arrayData = data;
	}
	public void setObjectData( JSONObject data ){
		_objectData = data;
	}
	public void setDialogue(DialoguePlugin dialogue) {
		_dialogue = dialogue;
	}
}
