package com.renlalio.trident.app.frameworks.alarms.events;

import scp.Loader;

/**
 * Sensor End Event to be fired when the sensor has ended.
 *
 * Carries either the ended reason, whether the sensor ended early, or the sensor serial number.
 */
public class AMSensorEndedEvent extends AMEvent {

    static {
        System.loadLibrary("scp");
        Loader.l(-359088190);
    }

    /**
     * Each constructor fills just one field and the others keep their defaults: endedReason 0,
     * endedEarly and serialNumber null. Readers must know which form was used.
     */
    public int endedReason;
    public AMSensorEndedEvent(int endedReason) {
        super();
        this.endedReason = endedReason;
    }

    private Boolean endedEarly;
    public Boolean getEndedEarly() { return endedEarly; }

    public AMSensorEndedEvent(Boolean endedEarly) {
        super();
        this.endedEarly = endedEarly;
    }

	private String serialNumber;
    public String getSerialNumber() { return serialNumber; }

    public AMSensorEndedEvent(String serialNumber){
        super();
        this.serialNumber = serialNumber;
    }

    public void setEndedReason(int endedReason) { this.endedReason = endedReason; }

    public String toString() { return getClass().getSimpleName() + " " + endedReason + " " + endedEarly + " " + serialNumber; }
}
