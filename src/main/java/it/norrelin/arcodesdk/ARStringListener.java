/*
 * Runnable base carrying one String value, set by setData and null until then.
 */
package it.norrelin.arcodesdk;

abstract public class ARStringListener implements Runnable
{
    protected String _data;
    
    public ARStringListener()
    {
        _data = null;
    }
    
    public void setData(String data)
    {
        _data = data;
    }
}
