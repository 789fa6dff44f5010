/*
 * Callback interface that takes a single long time value per step.
 */
package com.nortarix.runservice.pedometer;

public interface StepListener {

    void step(long timeNs);

}
