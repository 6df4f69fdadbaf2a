package com.renlalio.trident.app.data.repository

import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.startup.Bootstrapper

/** The sensor in use, kept in the app's storage (ACTIVE_SENSOR, JSON). */
object SensorRepository {

    fun activeSensor(): SensorEntity? =
        Bootstrapper.serviceProvider.storageService.preferences.read("ACTIVE_SENSOR", SensorEntity::class.java, null)
}
