/*
 * Record of a paired sensor: the first seven fields must be given, and the rest default to 0 or
 * null.
 */
package com.renlalio.trident.app.entities

import java.util.Date

/** A sensor that the app was paired with; blePIN is Base64. */
data class SensorEntity(
    val deviceType: Int,
    val sensorUID: String,
    val serialNumber: String,
    val blePIN: String,
    val activationDateUTC: Date,
    val wearDuration: Int,
    val warmupDuration: Int,
    val currentLifeCount: Int = 0,
    val lastHistoricLifCount: Int = 0,
    val lastEvent: Int = 0,
    val securityVersion: Int = 0,
    val factoryData: String? = null,
    val productType: Int = 0,
    val localization: Int = 0,
    val generation: Int = 0,
    val fwVersion: String? = null,
    val status: Int = 0,
    val receiverID: String? = null,
) {
    /**
     * Only the three identity strings count: a sensor with an empty blePIN is invalid, while dates
     * and durations are never checked.
     */
    fun isValid() = sensorUID.isNotEmpty() && serialNumber.isNotEmpty() && blePIN.isNotEmpty()
}
