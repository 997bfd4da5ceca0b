/*
 * Tracks the ambient temperature sensor: the constructor registers a listener that stores each
 * reading in mLastTemp, and getTemperature returns the latest value, which is null until the first
 * event arrives. cancel unregisters the listener.
 */
package com.quavalin.babyphone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Temperature {

	private final static String TAG = "BabyPhone" + Temperature.class.getSimpleName();
	
	SensorManager mSensorManager;
	Sensor mTempSensor;
	SensorEventListener mListener;
	Integer mLastTemp;
	
	
	public Temperature(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mTempSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

		mListener = new SensorEventListener() {


			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.values.length > 0) {
					// The cast truncates toward zero, so 21.9 becomes 21 and -0.5 becomes 0.
					mLastTemp = (int) event.values[0];
				}
			}
		};
		mSensorManager.registerListener(mListener, mTempSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void cancel() {
		mSensorManager.unregisterListener(mListener);
	}
	
	public Integer getTemperature() {
		return mLastTemp;
	}	
}
