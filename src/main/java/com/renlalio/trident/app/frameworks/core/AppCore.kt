package com.renlalio.trident.app.frameworks.core

import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.startup.Bootstrapper

/** This receiver's (the phone app's) identity, kept in the app's preferences. */
object AppCore {

    private val state by lazy { SensorState() }

    /** The state of the sensor in use, one for the process. */
    @JvmStatic
    fun getSensorState(): SensorState? = state

    @JvmStatic
    fun setReceiverID(receiverId: String) {
        Bootstrapper.sharedPreferences().edit().putString("RECEIVER_ID", receiverId).apply()
    }
}
