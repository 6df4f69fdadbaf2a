/*
 * Mutable holder for what the glucose banner shows: a reading in mg/dL with its mmol/L form, the
 * trend, two range codes, the actionable flag and the alarm status, alongside the sensor error,
 * the level state, the early start-up minutes and a life count. A new instance holds defaults that
 * describe no reading: level None, no sensor error, both ranges InRange, trend not determined and
 * actionable true. Fields are plain, unsynchronised values set one at a time through setters.
 */
package com.renlalio.trident.app.ui.banner.model;

import com.renlalio.trident.app.core.sensor.SensorState;
import com.renlalio.trident.app.entities.GlycemicAlarmStatus;
import com.renlalio.trident.app.glucose.GlucoseTrend;
import com.renlalio.trident.app.model.glucose.reading.RangeStatus;

/** The reading the glucose banner shows, with the sensor's and the phone's state. */
public class BannerReading {
    private GlucoseLevelState levelState = GlucoseLevelState.None;
    private SensorState.SensorError sensorError = SensorState.SensorError.SENSOR_NO_ERROR;
    private double currentGlucose;
    /**
     * getMmolValue converts only this field, never currentGlucose, so the two can differ if set
     * apart.
     */
    private double mgdl;
    /**
     * Read back only through getEsaMinutesRemaining.
     */
    private int esaDuration;
    private int lifeCount;
    /**
     * Holds a RangeStatus code rather than the enum, so any int is accepted; it starts as
     * InRange's code.
     */
    private int resultRange = RangeStatus.InRange.getCode();
    private int userResultRange = RangeStatus.InRange.getCode();
    private GlucoseTrend trend = GlucoseTrend.NOT_DETERMINED;
    private boolean actionable = true;
    private boolean readingAvailable;
    private GlycemicAlarmStatus glycemicAlarmStatus = GlycemicAlarmStatus.ALARM_NOT_DETERMINED;

    public GlucoseLevelState getLevelState() { return levelState; }
    public void setLevelState(GlucoseLevelState levelState) { this.levelState = levelState; }
    public SensorState.SensorError getSensorError() { return sensorError; }
    public void setSensorError(SensorState.SensorError sensorError) { this.sensorError = sensorError; }
    public double getCurrentGlucose() { return currentGlucose; }
    public void setCurrentGlucose(double currentGlucose) { this.currentGlucose = currentGlucose; }
    public double getMgdl() { return mgdl; }
    /**
     * The value set here is what getMmolValue converts: 100 mg/dL gives 100 / 18 = 5.555…, × 10 =
     * 55.55…, rint 56, / 10 = 5.6 mmol/L; Math.rint rounds exact .5 ties to the even neighbour.
     */
    public void setMgdl(double mgdl) { this.mgdl = mgdl; }
    /** The reading in mmol/L, to one decimal. */
    public double getMmolValue() { return Math.rint(mgdl / 18.0 * 10.0) / 10.0; }
    public void setEsaDuration(int esaDuration) { this.esaDuration = esaDuration; }
    /** Minutes left of the early sensor start-up check. */
    public int getEsaMinutesRemaining() { return esaDuration; }
    public int getLifeCount() { return lifeCount; }
    public void setLifeCount(int lifeCount) { this.lifeCount = lifeCount; }
    public int getResultRange() { return resultRange; }
    public void setResultRange(int resultRange) { this.resultRange = resultRange; }
    public int getUserResultRange() { return userResultRange; }
    public void setUserResultRange(int userResultRange) { this.userResultRange = userResultRange; }
    public GlucoseTrend getTrend() { return trend; }
    public void setTrend(GlucoseTrend trend) { this.trend = trend; }
    public boolean isActionable() { return actionable; }
    public void setActionable(boolean actionable) { this.actionable = actionable; }
    public void setReadingAvailable(boolean readingAvailable) { this.readingAvailable = readingAvailable; }
    public GlycemicAlarmStatus getGlycemicAlarmStatus() { return glycemicAlarmStatus; }
    public void setGlycemicAlarmStatus(GlycemicAlarmStatus glycemicAlarmStatus) { this.glycemicAlarmStatus = glycemicAlarmStatus; }
}
