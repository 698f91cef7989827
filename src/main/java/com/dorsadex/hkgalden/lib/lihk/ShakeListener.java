/*
 * Watches the accelerometer and calls OnShakeListener.onShake when the device is shaken, at most
 * once a second. Sensor events come on the main looper, so the callback runs on the UI thread.
 * resume registers and pause unregisters; both may be called more than once.
 */
package com.dorsadex.hkgalden.lib.lihk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public class ShakeListener implements SensorEventListener {
	/**
	 * A shake is an acceleration above 2.5 g; later ones within 1000 ms count as the same shake.
	 */
	private static final float SHAKE_THRESHOLD = 2.5f;
	private static final long SHAKE_INTERVAL = 1000;

	private SensorManager mSensorMgr;
	private OnShakeListener mShakeListener;
	private boolean mRegistered = false;
	/**
	 * Time of the last shake counted; starts a full interval back so the first shake counts.
	 */
	private long mLastShake = -SHAKE_INTERVAL;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeListener(Context context) {
		mSensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		resume();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	public void resume() {
		if (!mRegistered && mSensorMgr != null) {
			Sensor sensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				mRegistered = mSensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public void pause() {
		if (mRegistered) {
			mSensorMgr.unregisterListener(this);
			mRegistered = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
			long now = SystemClock.uptimeMillis();
			if (now - mLastShake >= SHAKE_INTERVAL) {
				mLastShake = now;
				if (mShakeListener != null) {
					mShakeListener.onShake();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
