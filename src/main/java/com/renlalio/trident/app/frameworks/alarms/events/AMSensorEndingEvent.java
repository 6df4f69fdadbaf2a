package com.renlalio.trident.app.frameworks.alarms.events;

import java.io.Serializable;

import scp.Loader;

/**
 * Sensor Ending Event to be fired with the number of minutes remaining until the sensor ends.
 */
public class AMSensorEndingEvent extends AMEvent implements Serializable {

    static {
        System.loadLibrary("scp");
        Loader.l(-109222392);
    }

    public AMSensorEndingEvent(int remainingMinutes) {
        super();
        this.remainingMinutes = remainingMinutes;
    }

    private int remainingMinutes;
    /**
     * The minutes given to the constructor.
     */
    public int getRemainingMinutes() { return remainingMinutes; }

    public String toString() { return getClass().getSimpleName() + " " + remainingMinutes; }

}
