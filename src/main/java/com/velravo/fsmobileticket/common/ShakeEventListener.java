package com.velravo.fsmobileticket.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Accelerometer listener that reports a shake.
 * Register it with SensorManager for Sensor.TYPE_ACCELEROMETER.
 */
public class ShakeEventListener implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	/** Acceleration beyond gravity, in m/s^2, that counts as a shake. */
	private static final float SHAKE_THRESHOLD = 15.0f;
	/** Shakes closer together than this are reported once. */
	private static final long SHAKE_MIN_INTERVAL_MS = 500;

	private OnShakeListener mShakeListener;
	private long mLastShakeTime = -1;

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event == null || event.values == null || event.values.length < 3) return;
		if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The reading includes gravity, so a device at rest measures about GRAVITY_EARTH.
		float acceleration = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		if (acceleration <= SHAKE_THRESHOLD) return;

		long now = SystemClock.elapsedRealtime();
		if (mLastShakeTime >= 0 && now - mLastShakeTime < SHAKE_MIN_INTERVAL_MS) return;
		mLastShakeTime = now;

		if (mShakeListener != null) {
			mShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
