// Stand-in for the Shaker library class, written from the app's calls: it listens to the
// accelerometer and reports when shaking starts and stops.
package com.commonsware.android.shaker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class Shaker {

	public interface Callback {
		void shakingStarted();
		void shakingStopped();
	}

	private final SensorManager mSensorManager;
	private final double mThreshold;
	private final long mGap;
	private final Callback mCallback;
	private long mLastShake = 0;
	private boolean mShaking = false;

	private final SensorEventListener mListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent e) {
			double x = e.values[0], y = e.values[1], z = e.values[2];
			// Force in g; at rest it is about 1.
			double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
			long now = SystemClock.uptimeMillis();
			if (g > mThreshold) {
				mLastShake = now;
				if (!mShaking) {
					mShaking = true;
					mCallback.shakingStarted();
				}
			} else if (mShaking && now - mLastShake > mGap) {
				mShaking = false;
				mCallback.shakingStopped();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * @param threshold force in g above which a reading counts as shaking
	 * @param gap milliseconds without such a reading after which shaking has stopped
	 */
	public Shaker(Context context, double threshold, long gap, Callback callback) {
		mThreshold = threshold;
		mGap = gap;
		mCallback = callback;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	public void close() {
		mSensorManager.unregisterListener(mListener);
	}
}
