package com.renlalio.trident.app.data

import com.renlalio.trident.app.startup.Bootstrapper
import java.util.Date

/** When the connected sensor was activated, kept in the app's preferences. */
object SensorActivationStore {

    fun recordActivation(activationTime: Date) {
        Bootstrapper.sharedPreferences().edit().putLong("SENSOR_ACTIVATED_AT", activationTime.time).apply()
    }
}
