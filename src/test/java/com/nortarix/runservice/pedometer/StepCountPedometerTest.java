/*
 * Drives StepCountPedometer through Robolectric's ShadowSensorManager. The tests register a
 * step-counter sensor, start the pedometer, send readings and check the counts each listener gets.
 * One test also shows that stop unregisters and drops further events, and the other that a second
 * start with a new listener replaces the first.
 */
package com.nortarix.runservice.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class StepCountPedometerTest {

    @Test
    public void reportsStepsWhileStartedAndNothingAfterStop() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        // Without this, getDefaultSensor gives null.
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        StepCountPedometer pedometer = new StepCountPedometer(sensorManager, sensor);
        List<Integer> steps = new ArrayList<>();
        Pedometer.Listener listener = steps::add;

        pedometer.start(listener);
        // A second start with the same listener does not double delivery: each event below is
        // counted once.
        pedometer.start(listener);
        // The pedometer itself is the SensorEventListener that gets registered.
        assertTrue(shadow.hasListener(pedometer, sensor));
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0.5f}).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {42.7f}).build());
        // 0.5 gives 1 and 42.7 gives 42, so the mapping is neither plain truncation nor rounding.
        assertEquals(List.of(1, 42), steps);

        pedometer.stop();
        assertFalse(shadow.hasListener(pedometer));
        // Called directly, bypassing SensorManager, to check that the pedometer ignores events
        // after stop and not just that it was unregistered.
        pedometer.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] {50f}).build());
        assertEquals(List.of(1, 42), steps);
    }

    @Test
    public void aDifferentListenerReplacesTheFirst() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The sensor is not added to the manager, yet registering and sending events still work.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        StepCountPedometer pedometer = new StepCountPedometer(sensorManager, sensor);
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();

        pedometer.start(first::add);
        // After this call only the second listener gets readings.
        pedometer.start(second::add);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {7f}).build());

        assertEquals(List.of(), first);
        assertEquals(List.of(7), second);
    }
}
