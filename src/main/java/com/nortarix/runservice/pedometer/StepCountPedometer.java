/*
 * Turns the first value of each sensor event into an integer step count and passes it to the
 * current listener, if there is one.
 */
package com.nortarix.runservice.pedometer;

import android.annotation.TargetApi;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class StepCountPedometer extends Pedometer implements SensorEventListener {

    public StepCountPedometer(SensorManager sensorManager, Sensor sensor) {
        super(sensorManager, sensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float steps = event.values[0];
        // Values at or below 1 report 1, so 0.0 gives 1, and 3.7 truncates to 3.
        int count = Float.compare(steps, 1.f) <= 0 ? 1 : (int) steps;

        // The listener is null before start() and after stop(), so events in those periods are
        // dropped.
        if (mListener != null) {
            mListener.onStep(count);
        }
    }

}
