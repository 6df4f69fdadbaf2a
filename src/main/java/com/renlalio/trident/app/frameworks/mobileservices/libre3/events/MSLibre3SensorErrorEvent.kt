package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

/** The sensor reported an error; errorCode is the sensor's own code. */
class MSLibre3SensorErrorEvent(val errorCode: Int)
