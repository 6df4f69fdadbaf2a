package com.renlalio.trident.app.data.settings

import com.renlalio.trident.app.startup.Bootstrapper

/** The device mode, kept in the app's preferences. */
object DeviceSettings {

    fun retrieveDefaultDeviceMode(mode: Int) {
        Bootstrapper.sharedPreferences().edit().putInt("DEVICE_MODE", mode).apply()
    }
}
