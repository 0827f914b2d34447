/*
 * Turns accelerometer and linear-acceleration readings into values for automatic capture: a tilt
 * check and timestamps of recent movement. Call setSensorManager, then start; onSensorChanged
 * routes each event by sensor type. Accelerometer events refresh the rotation-adjusted x/y gravity
 * components and the shake time. Linear-acceleration events refresh the time of the last reading
 * above the reference level. Callers read those timestamps and pass a value from getRangeCompValue
 * to isTerminalAngleInRange; stop unregisters the listener from every sensor.
 */
package com.epson.cameracopy.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * センサから拾った値をカメラ用ライブラリ側で使いやすく加工する。
 */
public class AptSensorAdapter implements SensorEventListener {
	private final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_UI;

	private double mReferenceAccelaration;
	private float mPreD0;
	private float mPreD1;
	private float mPreD2;
	/**
	 * Squared threshold, 0.4 squared = 0.16, compared against the squared change between
	 * consecutive accelerometer readings, so no square root is needed.
	 */
	private float m2BaseValue = (float) Math.pow(0.4, 2);

	private long mLastOverTime2;
	/**
	 * A value of 0 means no linear-acceleration event has arrived since start, resetTime or
	 * setReferenceAccelaration.
	 */
	private long mLastOverTime;
	private int mDisplayRotation;

	/** 前にonSensorChangedが呼ばれて値更新されたときの値が入っている。 */
	private float mPosX, mPosY;

	/**
	 * 加速度センサの値を一度でも受け取ったか。受け取るまではisTerminalAngleInRangeがfalseを返す。
	 */
	private boolean mIsValidValue;

	private SensorManager mSensorManager;

	public AptSensorAdapter() {
	}

	/**
	 * True only when the device has both a default accelerometer and a default linear acceleration
	 * sensor.
	 */
	public static boolean hasAptSensor(SensorManager sensorManager) {
		Sensor accelerationSmapleSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (null == accelerationSmapleSensor) return false;
		Sensor linearAccelerationSmapleSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		if (null == linearAccelerationSmapleSensor) return false;
		return true;
	}

	public static boolean hasAptSensor(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return hasAptSensor(sensorManager);
	}

	public void setSensorManager(SensorManager sensorManager) {
		mSensorManager = sensorManager;
	}

	/**
	 * Needs setSensorManager to have been called first. A missing sensor is skipped without error,
	 * and both timestamps restart from 0.
	 */
	public void start() {
		Sensor accelerationSmapleSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (null != accelerationSmapleSensor) {
			mSensorManager.registerListener(this, accelerationSmapleSensor, SENSOR_DELAY);
		}
		Sensor linearAccelerationSmapleSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		if (null != linearAccelerationSmapleSensor) {
			mSensorManager.registerListener(this, linearAccelerationSmapleSensor, SENSOR_DELAY);
		}
		mLastOverTime = 0;
		mLastOverTime2 = 0;
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Converts a tilt in degrees into the squared gravity component lying in the screen plane, for
	 * isTerminalAngleInRange. Example: 10 degrees gives sin 0.174 times 9.81 = 1.70, and 1.70
	 * squared = 2.90.
	 */
	public static double getRangeCompValue(int angleTilt) {
		double angle;
		angle = (double) angleTilt * Math.PI / 180D;
		double angle1;
		angle1 = Math.sin(angle) * (double)SensorManager.GRAVITY_EARTH;
		angle1 = Math.pow(angle1, 2D);

		return angle1;
	}


	public void setDisplayRotation(int displayRotation) {
		mDisplayRotation = displayRotation;
	}

	public void setReferenceAccelaration(double referenceAccelaration) {
		mReferenceAccelaration = referenceAccelaration;
		mLastOverTime = 0;
	}

	public void resetTime() {
		mLastOverTime = 0;
	}

	public boolean isTerminalAngleInRange(double angleComp) {
		if (!mIsValidValue) return false;
		// While the device lies flat, gravity falls almost entirely on z, so x squared plus y
		// squared grows with tilt. Example: x = 1, y = 1 gives 2, which is at most 2.90, so the
		// result is true for 10 degrees.
		float rate = mPosX * mPosX + mPosY * mPosY;

		if (angleComp >= rate) {
			return true;
		}
		return false;
	}

	public float getPosX() {
		return mPosX;
	}

	public float getPosY() {
		return mPosY;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent sensorEvent) {
		Sensor accelerationSmapleSensor = sensorEvent.sensor;
	    int type=accelerationSmapleSensor.getType();
	    switch (type) {
	    case Sensor.TYPE_LINEAR_ACCELERATION:
	            updateLinearAccelValue(sensorEvent);
	            break;
	    case Sensor.TYPE_ACCELEROMETER:
	            updateAccValue(sensorEvent);
	            break;
	    }
	}

	private void updateLinearAccelValue(SensorEvent sensorEvent) {
		for (int i = 0; i < 3; i++) {
			if (Math.abs(sensorEvent.values[i]) > mReferenceAccelaration) {
				mLastOverTime = System.currentTimeMillis();
				break;
			}
		}
		// After a reset, the first event starts the clock even if no axis exceeds the reference,
		// so once events arrive the stored time is never 0.
		if (0 == mLastOverTime) {
			mLastOverTime = System.currentTimeMillis();
		}
	}

	private void updateAccValue(SensorEvent sensorEvent) {
		mIsValidValue = true;
		// Remaps the axes so x/y follow the displayed screen orientation; any other rotation value
		// keeps the previous x/y.
		switch (mDisplayRotation) {
		case Surface.ROTATION_0:
			mPosX = sensorEvent.values[0];
			mPosY = sensorEvent.values[1];
			break;
		case Surface.ROTATION_90:
			mPosX = -sensorEvent.values[1];
			mPosY = sensorEvent.values[0];
			break;
		case Surface.ROTATION_180:
			mPosX = -sensorEvent.values[0];
			mPosY = -sensorEvent.values[1];
			break;
		case Surface.ROTATION_270:
			mPosX = sensorEvent.values[1];
			mPosY = -sensorEvent.values[0];
			break;
		}

		float d0 = sensorEvent.values[0];
		float d1 = sensorEvent.values[1];
		float d2 = sensorEvent.values[2];
		// Squared length of the change from the previous reading. The previous values start at 0,
		// so the first event after construction compares against zero; gravity alone gives about
		// 96, which is above 0.16 and sets the time.
		float t2 = (float) (Math.pow(mPreD0 - d0, 2D)
				+ Math.pow(mPreD1 - d1, 2D) + Math.pow(mPreD2 - d2, 2D));

		mPreD0 = d0;
		mPreD1 = d1;
		mPreD2 = d2;
		if (t2 > m2BaseValue) {
			mLastOverTime2 = System.currentTimeMillis();
		}
	}

	public long getLastOverTime2() {
		return mLastOverTime2;
	}

	public long getLastAccelOverTime() {
		return mLastOverTime;
	}
}
