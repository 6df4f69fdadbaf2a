package com.renlalio.trident.app.frameworks.alarms.events;

import scp.Loader;

/**
 * Sensor Warmup Complete Event to be fired when the sensor has completed the warm-up period
 */
public class AMSensorWarmupCompleteEvent extends AMEvent {

    static {
        System.loadLibrary("scp");
        Loader.l(-1752905036);
    }

    /**
     * Carries no data; the event type alone signals completion.
     */
    public String toString() { return getClass().getSimpleName(); }
}
