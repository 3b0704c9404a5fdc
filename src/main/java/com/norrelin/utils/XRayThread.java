/*
 * Draw loop for XRaySurfaceView: it locks the canvas, calls onDraw while holding the holder's
 * monitor and posts the result, repeating until setRunning(false).
 */
package com.norrelin.utils;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class XRayThread extends Thread {
	private SurfaceHolder _surfaceHolder;
	private XRaySurfaceView _surfaceView;
	/**
	 * Volatile so that a stop set from the UI thread ends the loop.
	 */
	private volatile boolean _run = false;
	
	public XRayThread(SurfaceHolder surfaceHolder, XRaySurfaceView surfaceView) {
		this._surfaceHolder = surfaceHolder;
		this._surfaceView = surfaceView;
	}
	
	public void setRunning(boolean r) {
		_run = r;
	}
	
	public SurfaceHolder getSurfaceHolder(){
		return _surfaceHolder;
	}
	
	@Override
	public void run() {
		while (_run) {
			Canvas c = null;
			
			try {
				c = _surfaceHolder.lockCanvas(null);
				
				if(c != null) {
					synchronized (_surfaceHolder) {
						_surfaceView.onDraw(c);
					}
				}
			} finally {
				// Posts only a canvas that was actually locked.
				if(c != null) {
					_surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}
}
