/*
 * Abstract base that registers a hardware sensor with the SensorManager at the fastest rate and
 * holds one Listener, which subclasses notify from their sensor callbacks. start() registers only
 * when handed a listener different from the current one, and stop() clears the listener and
 * unregisters this object.
 */
package com.nortarix.runservice.pedometer;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

public abstract class Pedometer implements SensorEventListener {

    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    protected Listener mListener;

    protected Pedometer(SensorManager sensorManager, Sensor sensor) {
        mSensorManager = sensorManager;
        mSensor = sensor;
    }

    public String getSensorName() {
        // A null sensor yields an empty name instead of throwing.
        return mSensor == null ? "" : mSensor.toString();
    }

    public void start(@NonNull Listener listener) {
        if (listener != mListener) {
            mListener = listener;
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void stop() {
        mListener = null;
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    public interface Listener {
        void onStep(int stepCount);
    }

}
