package com.norvaro.pica.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that reports a shake: at least two strong jolts within a short window,
 * and then no further shake for a moment.
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	private static final float JOLT_G = 2.2f;			// acceleration, in g, that counts as a jolt
	private static final long JOLT_WINDOW_MS = 600;		// the jolts must be this close together
	private static final long QUIET_AFTER_SHAKE_MS = 1500;

	private OnShakeListener mListener;
	private long mLastJolt;
	private long mLastShake;

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mListener == null || event.values.length < 3)
			return;
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (g < JOLT_G)
			return;
		long now = System.currentTimeMillis();
		if (now - mLastShake < QUIET_AFTER_SHAKE_MS)
			return;
		if (now - mLastJolt <= JOLT_WINDOW_MS && now - mLastJolt > 100) {
			mLastShake = now;
			mLastJolt = 0;
			mListener.onShake();
		} else if (now - mLastJolt > JOLT_WINDOW_MS) {
			mLastJolt = now;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
