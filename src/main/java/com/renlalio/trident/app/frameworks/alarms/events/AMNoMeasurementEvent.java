/*
 * Holds a notification time and an integer type, both set once by the constructor and read through
 * getters; toString prints the simple class name followed by both values.
 */
package com.renlalio.trident.app.frameworks.alarms.events;

import java.util.Date;

import scp.Loader;

/**
 * Event carrying the time and type of a missing measurement notification.
 */
public class AMNoMeasurementEvent extends AMEvent {

    static {
        System.loadLibrary("scp");
        Loader.l(-650280578);
    }

    public AMNoMeasurementEvent(Date time, int type){
        super();
        // The Date reference is kept as passed, and a null time prints as "null".
        notifyTime = time;
        this.type = type;
    }

    private Date notifyTime;
    public Date getNotifyTime(){
        return notifyTime;
    }

    private int type;
    public int getType(){ return type; }

    public String toString() { return getClass().getSimpleName() + " " + notifyTime + " " + type; }
}
