package com.norrelin.deacode;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;

/**
 * Base adapter over a JSONArray of campaign objects. Subclasses build the row view for each
 * position.
 */
public abstract class ARDownloadsBaseAdapter extends BaseAdapter {
	protected JSONArray data = null;

	protected ARCampaignManipulator dad = null;
	
	protected ARCodeApplication app;
	
	public ARDownloadsBaseAdapter(ARCampaignManipulator d, JSONArray data, ARCodeApplication a) {
		dad = d;
		this.data = data;
		app = a;
	}
	
	/**
	 * Both a null array and an empty array give 0 rows.
	 */
	@Override
	public int getCount() { return data != null && data.length() != 0 ? data.length() : 0; }

	@Override
	public Object getItem(int pos) {
		// Out-of-range positions, and entries that are not objects, return null.
		return data != null && pos < data.length() ? data.optJSONObject(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		// The row id is just the position.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		return data != null && pos < data.length()? getCampaignView(pos, convertView, parent) : null;
	}

	/**
	 * Sostituisce i dati con un nuovo array di dati e notifica che i dati sono cambiati.
	 * @param a - l'array di JSONObject sorgente
	 */
	public void setData(JSONArray a) {
		// Notifying makes the list redraw with the new array.
		data = a;
		notifyDataSetChanged();
	}
	
	/**
	 * La vista corrispondente alla posizione specificata <code>position</code>.
	 * 
	 * @param position - la posizione della vista da inizializzare
	 * @param convertView - il vecchio viewholder usato per riciclare la vista
	 * @param parent - il gruppo di view che contiene questa view
	 * @return la vista della campaign
	 */
	public abstract View getCampaignView(int position, View convertView, ViewGroup parent);
}
