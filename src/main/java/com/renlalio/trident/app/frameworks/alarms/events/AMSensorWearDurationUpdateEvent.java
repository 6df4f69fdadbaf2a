package com.renlalio.trident.app.frameworks.alarms.events;

import scp.Loader;

/**
 * Sensor Wear Duration Event carrying the remaining wear duration of the sensor.
 */
public class AMSensorWearDurationUpdateEvent extends AMEvent {

    static {
        System.loadLibrary("scp");
        Loader.l(933543443);
    }

    /**
     * The value is stored unchecked, including zero or negative, and read back through a native
     * getter.
     */
    public AMSensorWearDurationUpdateEvent(int remainingWearDuration) {
        super();
        this.remainingWearDuration = remainingWearDuration;
    }

    private int remainingWearDuration;
    public native int getRemainingWearDuration();

    public native String toString();

}
