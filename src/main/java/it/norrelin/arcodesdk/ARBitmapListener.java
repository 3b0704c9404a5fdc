package it.norrelin.arcodesdk;

import android.graphics.Bitmap;

/**
 * Abstract class for creating anonymous Bitmap listener.
 */
abstract public class ARBitmapListener implements Runnable
{
    /**
     * Holds the value given to setData. It is null until set; read it inside run().
     */
    protected Bitmap _data;
    
    public ARBitmapListener()
    {
        _data = null;
    }
    
    public void setData(Bitmap data)
    {
        _data = data;
    }
}
