/*
 * Immutable holder of one reading for display: the constructor sets every field once and each
 * getter hands its field back unchanged, with no checks or conversions. It carries two RangeStatus
 * values side by side, so callers pick which one to show.
 */
package com.renlalio.trident.app.entities;

import com.renlalio.trident.app.glucose.GlucoseTrend;
import com.renlalio.trident.app.model.glucose.reading.RangeStatus;

/** A glucose reading as the charts show it: when (ms), the sensor's life count, mg/dL and how it stands. */
public class CurrentGlucose {
    private final long timestamp;
    private final int lifeCount;
    private final double currentGlucose;
    private final RangeStatus resultRange;
    private final RangeStatus userResultRange;
    private final GlucoseTrend trend;
    /**
     * A boxed Boolean, so it can be null; isActionable returns it as is, and unboxing it in a
     * condition then throws NullPointerException.
     */
    private final Boolean actionable;
    private final GlycemicAlarmStatus glycemicAlarmStatus;

    /**
     * No argument is checked, so any reference here may be null and comes back null from its
     * getter.
     */
    public CurrentGlucose(long timestamp, int lifeCount, double currentGlucose, RangeStatus resultRange, RangeStatus userResultRange,
                          GlucoseTrend trend, Boolean actionable, GlycemicAlarmStatus glycemicAlarmStatus) {
        this.timestamp = timestamp;
        this.lifeCount = lifeCount;
        this.currentGlucose = currentGlucose;
        this.resultRange = resultRange;
        this.userResultRange = userResultRange;
        this.trend = trend;
        this.actionable = actionable;
        this.glycemicAlarmStatus = glycemicAlarmStatus;
    }

    public long getTimestamp() { return timestamp; }
    public int getLifeCount() { return lifeCount; }
    public double getCurrentGlucose() { return currentGlucose; }
    public RangeStatus getResultRange() { return resultRange; }
    public RangeStatus getUserResultRange() { return userResultRange; }
    public GlucoseTrend getTrend() { return trend; }
    public Boolean isActionable() { return actionable; }
    public GlycemicAlarmStatus getGlycemicAlarmStatus() { return glycemicAlarmStatus; }
}
