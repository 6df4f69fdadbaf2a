package com.renlalio.trident.app.core.sensor

import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.startup.Bootstrapper

/** The sensor in use. */
object SensorManager {

    /** The app forgets the sensor in use; a new one must be applied. */
    fun terminateSensor() = Bootstrapper.serviceProvider.storageService.preferences.set("ACTIVE_SENSOR", null)
}
