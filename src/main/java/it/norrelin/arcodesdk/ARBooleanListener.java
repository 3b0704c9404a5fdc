package it.norrelin.arcodesdk;

/**
 * Abstract class for creating anonymous Boolean listener.
 */
public abstract class ARBooleanListener implements Runnable
{
    /**
     * Holds the value given to setData. It is false until set; read it inside run().
     */
    protected boolean _data;
    
    public ARBooleanListener()
    {
        _data = false;
    }
    
    public void setData(boolean data)
    {
        _data = data;
    }
}
