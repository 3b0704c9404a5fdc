/*
 * A TextView whose constructors all load a typeface from a font file in the app assets. The font
 * therefore applies whether the view is built in code or inflated from XML. In the layout editor
 * the loading is skipped and the default font stays.
 */
package com.norrelin.deacode;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class HSerifTextView extends TextView {
	public HSerifTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		setCustomFont();
	}
	
	public HSerifTextView(Context context){
		super(context);
		setCustomFont();
	}
	
	public HSerifTextView(Context context, AttributeSet attrs){
	    super(context, attrs);
	    setCustomFont();
	}

	private void setCustomFont() {
		if(!isInEditMode()) {
		    Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Lt.otf");
		    setTypeface(tf);
		}
	}
}
