package com.renlalio.trident.app.frameworks.alarms.events;

import scp.Loader;

/**
 * Sensor Warming-Up Event to be fired with the number of minutes remaining until the
 * warm-up period is over.
 */
public class AMSensorWarmingUpEvent extends AMEvent {

    static {
        System.loadLibrary("scp");
        Loader.l(724565704);
    }

    /**
     * The remaining minutes are stored unchecked, so zero or negative values reach the
     * getter unchanged.
     */
    public AMSensorWarmingUpEvent(int remainingMinutes) {
        super();
        this.remainingMinutes = remainingMinutes;
    }

    private int remainingMinutes;
    public int getRemainingMinutes() { return remainingMinutes; }

    public String toString() { return getClass().getSimpleName() + " " + remainingMinutes; }

}
