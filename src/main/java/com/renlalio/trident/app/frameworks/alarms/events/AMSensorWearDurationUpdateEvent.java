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
     * The value is stored unchecked, including zero or negative, and read back through the
     * getter.
     */
    public AMSensorWearDurationUpdateEvent(int remainingWearDuration) {
        super();
        this.remainingWearDuration = remainingWearDuration;
    }

    private int remainingWearDuration;
    public int getRemainingWearDuration() { return remainingWearDuration; }

    public String toString() { return getClass().getSimpleName() + " " + remainingWearDuration; }

}
