package it.norrelin.arcodesdk;

import org.json.JSONArray;

/**
 * Abstract class for creating anonymous JSONArray listener.
 */
abstract public class ARJSONArrayListener implements Runnable
{
    protected JSONArray _data;
    
    public ARJSONArrayListener()
    {
        _data = null;
    }
    
    public void setData(JSONArray data)
    {
        _data = data;
    }
}
