package com.renlalio.trident.app.frameworks.mobileservices

import android.content.Context
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.mobileservices.libre3.MSLibre3ActivationResponse
import com.renlalio.trident.app.frameworks.mobileservices.libre3.libre3SensorInitParam
import stubs.SensorDevices
import java.util.Date

/** The sensor stack: activates and connects to sensors and logs what it does. One instance serves the app. */
class ServiceAdaptor private constructor() {

    private var callback: iServiceAdaptorCallback? = null

    /** From now on the callback hears of the stack's events and logs. */
    fun initialize(context: Context, callback: iServiceAdaptorCallback) {
        this.callback = callback
        MSLogHelper.subscribeEvents(callback)
    }

    /** Readies the stack for sensors of that kind. */
    fun preloadDefinition(deviceType: Int, definition: String) = log(MSLogType.INFO, "definition $definition loaded for device type $deviceType")

    fun activateDevice(deviceType: Int, sensorUID: String): MSActivationResponse? = activateDeviceWithTimeAcceleration(deviceType, sensorUID, 1.0)

    /** Activates a sensor whose time runs timeAccelerationFactor times faster. */
    fun activateDeviceWithTimeAcceleration(deviceType: Int, sensorUID: String, timeAccelerationFactor: Double): MSActivationResponse? {
        val sensor = SensorDevices.activate(sensorUID, timeAccelerationFactor) ?: return null.also {
            log(MSLogType.ERROR, "activation of $sensorUID failed")
        }
        return MSLibre3ActivationResponse(true, sensor.activationTime, sensor.wearDuration)
    }

    /** Connects to the sensor with that id (definition: its kind); null when it can't be reached. */
    fun initiateConnect(deviceType: Int, sensorUID: String, definition: String, initParam: libre3SensorInitParam): MSDevice? {
        val sensor = SensorDevices.connect(sensorUID) ?: return null.also { log(MSLogType.WARNING, "$sensorUID not in range") }
        val device = MSDevice(deviceType, sensorUID, sensor.serialNumber, sensor.activationTime, sensor.wearDuration)
        log(MSLogType.INFO, "connected to ${sensor.serialNumber}")
        callback?.onEvent(MSEvent(device))
        return device
    }

    fun initiateConnect(deviceType: Int, sensorUID: String, definition: String, initParam: libre3SensorInitParam, scanMode: String) =
        initiateConnect(deviceType, sensorUID, definition, initParam)

    private fun log(type: MSLogType, message: String) =
        EventBus.sendEvent("MSLog", MSLogEntry(type, Date(), javaClass.simpleName, message))

    companion object {
        private val instance = ServiceAdaptor()

        @JvmStatic
        fun getInstance() = instance
    }
}
