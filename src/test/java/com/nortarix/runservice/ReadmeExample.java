/*
 * Starts the server stub, sets the nortarix.server system property to its address, and fills in
 * the app key meta-data and ANDROID_ID that the SDK reads. It then runs MaraTrackerManager.init
 * and pumps the main looper until the callback answers. After that it builds a config, asks for
 * the run engine and prints the run status. Last, it feeds two step-counter readings through a
 * StepCountPedometer and stops both the pedometer and the server.
 */
package com.nortarix.runservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.nortarix.runservice.engine.MaraTrackerManager;
import com.nortarix.runservice.pedometer.StepCountPedometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import server.MaraServerStub;

/**
 * The README's example: the host app's part, run under Robolectric with the stand-ins. It asserts
 * nothing and is left out of the default test run; run it with mvn -B test -Dtest=ReadmeExample.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        MaraServerStub server = new MaraServerStub();
        server.start();
        // The stub listens on a port picked at start, so this property has to be set after start
        // and before init.
        System.setProperty("nortarix.server", server.baseUrl());

        // What the app's manifest and the phone would give.
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.nortarix.sdk.key", "example-app-key");
        // Robolectric gives out the mutable package info, so the SDK's meta-data lookup sees this
        // bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3e9a0c1d2b4e67");

        MaraTrackerManager manager = MaraTrackerManager.getInstance();
        // A one-element array, because the lambda can only capture effectively final locals but
        // still has to flag the answer.
        boolean[] answered = {false};
        manager.init(app, (result, message) -> {
            System.out.println("authResult: " + result + ", " + message);
            answered[0] = true;
        });
        // The callback is posted to the main looper, which Robolectric runs only when idled.
        // Unlike waitFor in MaraTrackerManagerTest, this loop has no deadline.
        while (!answered[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        MaraTrackerConfig config = MaraTrackerConfig.createDefault();
        config.setUserId("runner-1");
        config.setLapDistance(400);
        // In MaraTrackerManagerTest the stub's refusal leaves this engine without an
        // initRunningEngine log, so the printed status reflects an uninitialised run.
        manager.initAndGetRunEngine(app, config);
        System.out.println("run status: " + manager.getRunStatus() + ", started: " + manager.hasRunStarted());

        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        // Robolectric's SensorManager has no step counter until one is added, and getDefaultSensor
        // gives null without it.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        StepCountPedometer pedometer = new StepCountPedometer(sensorManager, sensor);
        pedometer.start(count -> System.out.println("steps: " + count));
        // Each event goes to every registered listener in order. See StepCountPedometerTest for
        // how the float readings turn into counts.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {12f}).build());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {30.6f}).build());
        pedometer.stop();

        // The nortarix.server property is left set here, unlike tearDown in
        // MaraTrackerManagerTest.
        server.stop();
    }
}
