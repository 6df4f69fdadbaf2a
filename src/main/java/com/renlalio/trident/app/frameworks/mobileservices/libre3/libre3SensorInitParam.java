/*
 * Plain mutable holder with public fields and no logic; callers fill it in before a connection to
 * a sensor is started.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3;

import java.util.Date;

/** What a connection to a sensor starts from. */
public class libre3SensorInitParam {
    public boolean firstConnect;
    public Date activationTime;
    public byte[] blePIN;
    public String serialNumber;
    public int lastLifeCountReceived;
    public int lastHistoricLifeCountReceived;
    public int lastEventReceived;
    public int securityVersion;
    public boolean useBLDirectConnect;
    public int wearDuration;
    public byte[] exportedkAuth;
}
