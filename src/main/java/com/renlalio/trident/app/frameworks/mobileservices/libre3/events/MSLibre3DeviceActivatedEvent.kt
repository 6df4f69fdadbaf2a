package com.renlalio.trident.app.frameworks.mobileservices.libre3.events

import java.util.Date

/** A sensor was activated and connected. */
class MSLibre3DeviceActivatedEvent(
    val deviceType: Int,
    val serialNumber: String,
    val sensorUID: String,
    val productType: Int,
    val localization: Int,
    val generation: Int,
    val fwVersion: String?,
    val activationDate: Date,
    val wearDuration: Int,
    val warmupDuration: Int,
    val status: Int,
    val receiverID: String?,
    val timeAccelerationFactor: Double,
    val blePIN: ByteArray?,
    val securityVersion: Int,
    val reconnected: Boolean,
)
