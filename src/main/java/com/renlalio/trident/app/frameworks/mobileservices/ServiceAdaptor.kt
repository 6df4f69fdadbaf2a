package com.renlalio.trident.app.frameworks.mobileservices

import com.renlalio.trident.app.frameworks.mobileservices.libre3.libre3SensorInitParam
import stubs.SensorDevices

/** The sensor stack: connects to sensors. One instance serves the app. */
class ServiceAdaptor private constructor() {

    /** Connects to the sensor with that id (definition: its kind); null when it can't be reached. */
    fun initiateConnect(deviceType: Int, sensorUID: String, definition: String, initParam: libre3SensorInitParam): MSDevice? =
        SensorDevices.connect(sensorUID)?.let { MSDevice(deviceType, sensorUID, it.serialNumber, it.activationTime, it.wearDuration) }

    companion object {
        private val instance = ServiceAdaptor()

        @JvmStatic
        fun getInstance() = instance
    }
}
