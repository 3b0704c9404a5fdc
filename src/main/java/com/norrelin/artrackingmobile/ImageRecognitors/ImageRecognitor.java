/*
 * Runs native image recognition on an object address and tracks how much the device moves. The
 * constructor resets the motion totals. It then registers a forwarder with the sensor service,
 * which passes accelerometer events on to onSensorChanged while this object is still reachable.
 * There, the absolute change per axis, in g, is added to running totals until resetAcceleration is
 * called. Each event also compares the display rotation with the last value and refreshes the
 * QCARutils projection matrix when it differs. The buffer helpers ask native code for a size, fill
 * a byte array and turn it into a Bitmap or raw data.
 */
package com.norrelin.artrackingmobile.ImageRecognitors;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import com.norrelin.artrackingmobile.ARCommon.QCARutils;
import com.norrelin.artrackingmobile.ARTrackingMobile.AROptionsProvider;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.json.JSONArray;

public class ImageRecognitor implements SensorEventListener {
	public boolean isSearching() { return _isSearching; }
	
	/**
	 * Delegate
	 */
	
	public ImageRecognitorDelegate getDelegate() {
		return _delegate;
	}

	public void setDelegate(ImageRecognitorDelegate d) {
		_delegate = d;
	}
	
	/**
	 * Options Provider 
	 */
	
	public AROptionsProvider getOptionsProvider() {
		return _optionsProvider;
	}
	
	public void setOptionsProvider(AROptionsProvider op) {
		_optionsProvider = op;
	}

	/**
	 * Attività
	 */
	
	public boolean getEnabled()	{
		return _enabled;
	}
	
	public void setEnabled(boolean enabled) {	
		_enabled = enabled;
	}
	
	/**
	 * Risultati della ricerca
	 */
	
	public JSONArray getSearchResults()	{
		return _searchResults;
	}
	
	public void setSearchResults(JSONArray results) {
		_searchResults = results;
	}
	
	/**
	 * Campi protetti
	 */
	
	protected boolean _isSearching = false;
	protected boolean _resultsAvailable = false;

	protected ImageRecognitorDelegate _delegate = null;
	protected AROptionsProvider _optionsProvider = null;
	
	protected JSONArray _searchResults;

	// Campi privati
	private boolean _enabled;
	
	/**
	 * The totals are zeroed before the listener is registered, so the first events add to zero
	 * sums. Reading the rotation here gives the first sensor event a current value to compare
	 * against, instead of the static starting value.
	 */
	public ImageRecognitor(Context context) {
		resetAcceleration();
		configureAccelerometer(context);
		display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		rotation = display.getRotation();
	}
	
	/**
	 * The listener is registered at a 100000 microsecond (100 ms) sampling period.
	 */
	private void configureAccelerometer(Context context) {
		//salvo istanza
	    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	    // fa il fetch dall'accelerometro
	    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    // registro per ascoltare gli eventi sensor (periodo in microsecondi); the service holds only
	    // sensorForwarder, so a discarded recognitor is still finalized and unregisters it
	    sensorManager.registerListener(sensorForwarder, accelerometer, 100000);
	}
	
	@Override
	protected void finalize() throws Throwable { 
	    sensorManager.unregisterListener(sensorForwarder);
		super.finalize();
	}
	
	/** Hands sensor events on to a recognitor that it does not keep alive. */
	private static class SensorForwarder implements SensorEventListener {
		/**
		 * The weak reference lets the forwarder drop events once the recognitor has been
		 * collected, rather than keeping it alive.
		 */
		private final WeakReference<ImageRecognitor> _recognitor;
		
		SensorForwarder(ImageRecognitor recognitor) {
			_recognitor = new WeakReference<ImageRecognitor>(recognitor);
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			ImageRecognitor recognitor = _recognitor.get();
			if (recognitor != null)
				recognitor.onSensorChanged(event);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			ImageRecognitor recognitor = _recognitor.get();
			if (recognitor != null)
				recognitor.onAccuracyChanged(sensor, accuracy);
		}
	}
	
	private final SensorForwarder sensorForwarder = new SensorForwarder(this);
	
	/**
	 * Native code reports the RGBA byte count and fills the array. The bytes are then copied in
	 * order into a width by height ARGB_8888 bitmap. copyPixelsFromBuffer throws if the array
	 * holds fewer than width*height*4 bytes.
	 */
	public Bitmap createBitmap(long _objectAddr) {
		// get the buffer
		int bufferSize = getBufferCapacityRGBA8888(_objectAddr);
		byte [] buf = new byte[bufferSize];
		getImageData(_objectAddr, buf);
		
		// create new Bitmap
		int rbg_width = getBufferWidth(_objectAddr);
		int rbg_height = getBufferHeight(_objectAddr);
		Bitmap bmp = Bitmap.createBitmap(rbg_width, rbg_height, Bitmap.Config.ARGB_8888);
		
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(buf));
		// return
		return bmp;		
	}
	
	public byte[] createAlignedData(long _objectAddr) {
		int bufferSize = getBufferCapacity4B(_objectAddr);
		byte[] buf = new byte[bufferSize];
		
		createAlignedData(_objectAddr, buf);
		
		return buf;
	}
		
	/**
	 * Fits bmp inside the box without upscaling, and the box is turned to match the bitmap's
	 * orientation. Example with box (600, 800): the box becomes 800x600 for a 1600x900 bitmap, and
	 * the result is 800x450. A square bitmap takes the portrait branch.
	 */
	public Bitmap scaleImage(Bitmap bmp, int width, int height) {
		int _maxWidth = width > height ? width : height;
		int _maxHeight = width > height ? height : width;
		
		int _width;
		int _height;
		if (bmp.getWidth()> bmp.getHeight()) {
			_width = _maxWidth;
			_height = _maxHeight;
		} else {
			_width = _maxHeight;
			_height = _maxWidth;
		}
		
        // Adapt image proportionally to MAX_WIDTH and MAX_HEIGHT
        int scaledWidth = bmp.getWidth();
        int scaledHeight = bmp.getHeight();
        // Integer division truncates. For a 900x1600 bitmap in a 600x800 box, the first step gives
        // 600x1066 and the second gives 800*600/1066 = 450, so the result is 450x800.
        if (scaledWidth > _width || scaledHeight > _height) {
            if (scaledWidth > _width) {
                scaledHeight = _width * scaledHeight / scaledWidth;
                scaledWidth = _width;
            }

            if (scaledHeight > _height) {
                scaledWidth = _height * scaledWidth / scaledHeight;
                scaledHeight = _height;
            }
        }

        return Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
	}
	
	public native void recognize(long _objectAddr);
	
	protected native int getBufferCapacityRGBA8888(long _objectAddr);
	protected native void getImageData(long _objectAddr, byte[] buf);
	protected native int getBufferWidth(long _objectAddr);
	protected native int getBufferHeight(long _objectAddr);
	private native int getBufferCapacity4B(long _objectAddr);
	private native void createAlignedData(long _objectAddr, byte[] buf);
			
	
	/**
	 * The scan line is shown whenever the recognitor is enabled.
	 */
	public boolean shouldRenderScanline() {
		return this.getEnabled();
	}
	
	public void commitSearch() {
		_resultsAvailable = false;
	}
	
	public void actualizeResults(JSONArray results) {
		commitSearch();
	}
	
	public void refreshOptions() {}
	
	
	//////////////////////////
	// ACCELEROMETRO
	/////////////////////////
	private Sensor accelerometer;
	private SensorManager sensorManager;
	private double accelX = 0.;
	private double accelY = 0.;
	private double accelZ = 0.;
	
	private double totAccelX;
	private double totAccelY;
	private double totAccelZ;


	public void resetAcceleration() {
		totAccelX = 0.0;
		totAccelY = 0.0;
		totAccelZ = 0.0;
	}
	
	/**
	 * Returns the largest of the three running totals. When two totals are equal, the later axis
	 * in the comparison chain is returned.
	 */
	public double maxAcceleration() {
		// ritorna l'accelerazione maggiore
		return (totAccelX > totAccelY 
					? (totAccelX > totAccelZ 
							? totAccelX 
							: totAccelZ) 
					: (totAccelY > totAccelZ 
							? totAccelY 
							: totAccelZ));
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// solo log
		System.out.println("ImageRecognitor: onAccuracyChanged: " + accuracy);
	}
	
	
	private Display display;
	/**
	 * Static, so all instances share it. The constructor overwrites this starting value with the
	 * real display rotation.
	 */
	private static int rotation = -666;
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The accelerometer gives m/s², and dividing by 9.81 gives g. The first event is measured
		// against zero, so a phone lying flat adds about 1 to totAccelZ at once. resetAcceleration
		// does not clear the previous readings, so later deltas continue from the last sample.
		if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER) {
			// accelerazione in G normalizzata
			float gX = event.values[0] / 9.81f;
			float gY = event.values[1] / 9.81f;
			float gZ = event.values[2] / 9.81f;

			totAccelX += Math.abs(gX - accelX);
			totAccelY += Math.abs(gY - accelY);
			totAccelZ += Math.abs(gZ - accelZ);
			
			// setta i delta
			accelX = gX;
			accelY = gY;
			accelZ = gZ;
	    }

		// The rotation check runs on every event, whatever its sensor type, so a turn of the
		// screen is noticed at the sensor rate.
		int rotTmp = rotation;
		rotation = display.getRotation();
		if(rotation != rotTmp) {
			// rotazione cambiata
			QCARutils qUtils = QCARutils.getInstance();
			if (qUtils  != null) {
				qUtils.updateProjectionMatrix();
			}
		}
		
	}
}
