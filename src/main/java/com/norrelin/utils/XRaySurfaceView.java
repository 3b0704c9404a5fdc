/*
 * Shows a sequence of frame images from the app's assets as a rotatable 360-degree view, with a
 * circular lens that reveals a matching second image set over the current frame. Setup must run
 * setRoot, then set360, then optionally setXRay, and each call throws if the one before it has not
 * run. A one-finger drag that starts inside the lens's bounding square moves the lens. A drag
 * anywhere else steps through frames and hides the lens until the finger lifts. An XRayThread
 * started with the surface calls onDraw while holding the SurfaceHolder's monitor, and
 * onTouchEvent takes the same monitor before changing state.
 */
package com.norrelin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;

public class XRaySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private boolean _assets;
	private String _root;
	private String _dataOrigin;
	private String _dataFormat;
	private String _imgType;
	private String _replaceString;
	private String _replaceValue;
	private int [] _frames;
	private int _frame;
	private float _sensitivity;
	private float _maskX;
	private float _maskY;
	private int digit;
	private XRayThread thread;
	private Rect bitmapRect;
	private Bitmap bitmap360;
	private Bitmap bitmapXRay;
	private Bitmap bitmapMask;
	private float halfMask;
	private float limitedMaskX;
	private float limitedMaskY;
	private float touchX;
	private float touchY;
	private boolean settedRoot = false;
	private boolean setted360 = false;
	private boolean settedXRay = false;
	private boolean frame360 = false;
	private boolean frameXRay = false;
	private boolean pickedXRay = false;
	private boolean picked360 = false;
	private boolean moving360 = false;

	public XRaySurfaceView(Context context) {
		super(context);
		this.construct();
	}

	public XRaySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.construct();
	}

	public XRaySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.construct();
	}
	
	private void construct(){
        getHolder().addCallback(this);
        
        setFocusable(true);
	}
	
	public void setRoot( boolean assets, String root){
		_assets = assets;
		_root = root;
		
		this.settedRoot = true;
	}
	
	public void set360( String dataOrigin, String dataFormat, String imgType, String replaceString, int [] frames, float sensitivity) throws Exception{
		if(!this.settedRoot){
			throw new Exception("set360 must be called after setRoot");
		}
		
		_dataOrigin = dataOrigin;
		_dataFormat = dataFormat;
		_imgType = imgType;
		_replaceString = replaceString;
		_frames = frames;
		_sensitivity = sensitivity;
		
		// Width used to zero-pad frame numbers in file names: the character count of the larger of
		// the first and last frame numbers, e.g. frames 1 to 120 give 3.
		this.digit = String.valueOf(Math.max(_frames[0], _frames[_frames.length - 1])).length();
		
		this.setted360 = true;
	}
	
	public void setXRay( String replaceValue, String mask) throws Exception{
		if(!this.setted360){
			throw new Exception("setXRay must be called after set360");
		}
		
		_replaceValue = replaceValue;
		
		if(_assets)
			bitmapMask = decodeAsset("www/" + _root + mask);
		else
			bitmapMask = null;
		
		this.settedXRay = true;
		
		// If a frame is already shown, reload it so the X-ray image for that frame is decoded as
		// well.
		if(this.frame360)
			this.setFrame(_frame);
	}
	
	public void setMask( float maskX, float maskY, float maskSize){
		_maskX = maskX;
		_maskY = maskY;
		// After clamping, the stored centre is the clamped one, e.g. width 1000, size 200, maskX
		// 950 gives halfMask 100 and centre 900.
		this.halfMask = maskSize / 2;
		
		this.limitMask();
		_maskX = limitedMaskX;
		_maskY = limitedMaskY;
	}
	
	/**
	 * Writes only the limited fields, so during a drag _maskX/_maskY keep the raw finger-driven
	 * position while the lens is drawn clamped, with the whole circle inside the view.
	 */
	private void limitMask(){
		if(_maskX - halfMask < 0)
			limitedMaskX = halfMask;
		else if(_maskX + halfMask > this.getWidth())
			limitedMaskX = this.getWidth() - halfMask;
		else
			limitedMaskX = _maskX;
		
		if(_maskY - halfMask < 0)
			limitedMaskY = halfMask;
		else if(_maskY + halfMask > this.getHeight())
			limitedMaskY = this.getHeight() - halfMask;
		else
			limitedMaskY = _maskY;
	}
	
	public void setFrame(int frame) throws Exception{
		if(!this.setted360){
			throw new Exception("setFrame must be called after set360 or setXRay");
		}
		
		_frame = frame;
		
		// _frame is an index into _frames; the frame number gets sixteen zeros prepended and keeps
		// its last digit characters, e.g. 7 with digit 3 becomes "007".
		String frameStr = "0000000000000000" + _frames[_frame];
		
		String path = "www/" + _root + _dataOrigin + "/" + _dataFormat + "_" + frameStr.substring(frameStr.length() - digit) + _imgType;
		
		if(_assets)
			this.bitmap360 = decodeAsset(path);
		else
			this.bitmap360 = null;
		
		// Without a frame image the view stays black.
		if(this.bitmap360 == null)
			return;
		
		// Scales the image to the view height, keeps its aspect ratio and centres it, in integer
		// arithmetic: a 1080x720 view and an 800x600 image give width 960 and padding 60. A wider
		// image gives negative padding, and its sides are cut off.
		int bitmapPadding = (this.getWidth() - this.bitmap360.getWidth() * this.getHeight() / this.bitmap360.getHeight()) / 2;
		
		this.bitmapRect = new Rect(bitmapPadding, 0, this.getWidth() - bitmapPadding, this.getHeight());
		
		this.frame360 = true;
		
		// The X-ray path is the frame path with every occurrence of _replaceString replaced by
		// _replaceValue.
		if(this.settedXRay){
			if(_assets)
				this.bitmapXRay = decodeAsset(path.replace(_replaceString, _replaceValue));
			else
				this.bitmapXRay = null;
			
			this.frameXRay = true;
		}
	}
	
	/**
	 * Throws IOException when the asset cannot be opened. BitmapFactory returns null for
	 * undecodable data. The stream is closed in both cases.
	 */
	private Bitmap decodeAsset(String path) throws IOException {
		InputStream stream = this.getContext().getAssets().open(path);
		try {
			return BitmapFactory.decodeStream(stream);
		} finally {
			stream.close();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Each size change resets the lens to the centre with a diameter of half the height, e.g.
		// 1080x720 gives centre (540, 360) and halfMask 180.
		this.setMask(width / 2, height / 2, height / 2);
		
		if(this.frame360){
			// Same fit-to-height calculation as setFrame, using the new surface size.
			int bitmapPadding = (width - this.bitmap360.getWidth() * height / this.bitmap360.getHeight()) / 2;
			
			this.bitmapRect = new Rect(bitmapPadding, 0, width - bitmapPadding, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so each new surface gets a new drawing thread.
		this.thread = new XRayThread(this.getHolder(), this);
		
		this.thread.setRunning(true);
		this.thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        
        // Stops the loop, then joins and retries on interruption, so drawing has ended when the
        // surface is released.
        this.thread.setRunning(false);
        
        // wait for the drawing thread to end
        while (retry) {
            try {
            	this.thread.join();
                retry = false;
            } catch (InterruptedException e) {
                
            }
        }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Fills the areas outside bitmapRect, which would otherwise keep stale pixels.
        canvas.drawColor(Color.BLACK);
        
        if (this.frame360) {
            canvas.drawBitmap(this.bitmap360, null, this.bitmapRect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            
            if(this.frameXRay && !this.moving360){
            	RectF maskRect = new RectF(this.limitedMaskX - halfMask, this.limitedMaskY - halfMask, this.limitedMaskX + halfMask, this.limitedMaskY + halfMask);
    			Path maskPath = new Path();
            	
            	maskPath.addOval(maskRect, Path.Direction.CW);
            	
            	// Restricts later drawing to the oval. The X-ray image uses the same bitmapRect as
            	// the base frame so the two line up, and then the mask image is drawn over the
            	// lens square.
            	canvas.clipPath(maskPath);
            	
            	canvas.drawBitmap(this.bitmapXRay, null, this.bitmapRect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            	
            	canvas.drawBitmap(this.bitmapMask, null, maskRect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            }
        }
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getPointerCount() == 1){
			// Holds the draw thread's lock so a frame is never drawn halfway through a state
			// change.
			synchronized (thread.getSurfaceHolder()) {
				if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
					touchX = event.getX();
					touchY = event.getY();
					
					// The hit test uses the lens's bounding square, not the circle.
					if(touchX > this.limitedMaskX - halfMask && touchY > this.limitedMaskY - halfMask && touchX < this.limitedMaskX + halfMask && touchY < this.limitedMaskY + halfMask)
						pickedXRay = true;
					else
						picked360 = true;
				}
				else if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
					float deltaX = event.getX() - touchX;
					float deltaY = event.getY() - touchY;
					
					if(pickedXRay){
						_maskX = _maskX + deltaX;
						_maskY = _maskY + deltaY;
						
						this.limitMask();
						
						touchX = event.getX();
						touchY = event.getY();
					}
					else if(picked360){
						// Pixels of drag per frame step: width times sensitivity divided by the
						// frame count, e.g. 1080 * 1 / 36 = 30. Dragging right gives a negative
						// step, which moves backward.
						float localSens = this.getWidth() * _sensitivity / _frames.length;
						float deltaFrame = -(deltaX / localSens);
						
						int frameCount;
						
						// Truncates toward zero, e.g. deltaX 75 with 30 px gives deltaFrame -2.5
						// and frameCount -2.
						if(deltaFrame < 0)
							frameCount = -(int) Math.floor(-deltaFrame);
						else
							frameCount = (int) Math.floor(deltaFrame);
						
						// Java's % keeps the sign, so negative results are wrapped, e.g. index 1
						// with -2 over 36 frames gives -1, then 35.
						_frame = (_frame + frameCount) % _frames.length;
						
						if(_frame < 0)
							_frame = _frame + _frames.length;
						
						// A failed load is only printed, so the gesture carries on.
						try {
							this.setFrame(_frame);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Moves the anchor by the distance used up, e.g. 60 of 75 px, so the 15 px
						// left over counts toward the next step.
						touchX = touchX - frameCount * localSens;
						
						moving360 = true;
					}
				}
				else if(event.getActionMasked() == MotionEvent.ACTION_UP){
					// Snaps the raw lens position to its clamped one, so the next drag starts from
					// where the lens is drawn.
					_maskX = limitedMaskX;
					_maskY = limitedMaskY;
					
					pickedXRay = false;
					picked360 = false;
					
					moving360 = false;
				}
			}
		}
		else
			return super.onTouchEvent(event);
		
		return true;
	}
}
