/*
 * Holds the current sensor status in memory and mirrors changes into CorePreferences: each
 * property with a custom setter stores its field and then calls the matching preferences method,
 * while sensor stays in memory only. The enums carry rawValue strings that the companion functions
 * match against stored text, falling back to a default on null or unknown input. from turns an
 * error event's numeric code into a SensorError.
 */
package com.renlalio.trident.app.core.sensor

import com.renlalio.trident.app.core.state.CorePreferences
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SensorErrorEvent
import com.renlalio.trident.app.glucose.GlucoseSensor
import com.renlalio.trident.app.glucose.SensorLifeState
import com.renlalio.trident.app.startup.Bootstrapper

/**
 * preferences defaults to Bootstrapper.corePreferences, read each time an instance is built
 * without one. Initial property values bypass the setters, so a bare SensorState() passes nothing
 * to preferences until a property is assigned.
 */
class SensorState(private val preferences: CorePreferences = Bootstrapper.corePreferences) {

    /**
     * Delegates to the primary constructor with the default preferences, then assigns through the
     * setters, so each of the ten persisted properties calls its preferences method.
     * bleDisconnectCount ends at 1 whatever value is passed, because its setter increments from 0.
     */
    constructor(
        state: SensorStateValue,
        sensorId: String,
        sensorState: SensorLifeState,
        sensorError: SensorError,
        esaCheck: Int,
        remainingWarmup: Int,
        remainingWear: Int,
        paired: Boolean,
        naiEnabled: Boolean,
        sensor: GlucoseSensor?,
        bleDisconnectCount: Int
    ) : this() {
        this.state = state
        this.sensorId = sensorId
        this.sensorLifeState = sensorState
        this.sensorError = sensorError
        this.esaCheck = esaCheck
        this.remainingWarmup = remainingWarmup
        this.remainingWear = remainingWear
        this.paired = paired
        this.naiEnabled = naiEnabled
        this.sensor = sensor
        this.bleDisconnectCount = bleDisconnectCount
    }


    enum class SensorStateValue(val rawValue: String) {
        SENSOR_NOT_DETERMINED("SENSOR_NOT_DETERMINED"),
        SENSOR_WARMUP("SENSOR_WARMUP"),
        SENSOR_ACTIVE("SENSOR_ACTIVE"),
        SENSOR_ENDED("SENSOR_ENDED"),
        SENSOR_ERROR("SENSOR_ERROR")
    }

    enum class SensorError(val rawValue: String) {
        SENSOR_TRANSMISSION_ERROR("SENSOR_TRANSMISSION_ERROR"),
        SENSOR_NOT_ACTIVE("SENSOR_NOT_ACTIVE"),
        SENSOR_EXPIRED("SENSOR_EXPIRED"),
        SENSOR_IN_WARMUP("SENSOR_IN_WARMUP"),
        SENSOR_TERMINATED("SENSOR_TERMINATED"),
        SENSOR_INSERTION_FAILURE("SENSOR_INSERTION_FAILURE"),
        SENSOR_NOT_COMPATIBLE("SENSOR_NOT_COMPATIBLE"),
        SENSOR_REMOVED("SENSOR_REMOVED"),
        SENSOR_ALREADY_STARTED("SENSOR_ALREADY_STARTED"),
        SENSOR_TEMPORARY_PROBLEM("SENSOR_TEMPORARY_PROBLEM"),
        SENSOR_HOT("SENSOR_HOT"),
        SENSOR_COLD("SENSOR_COLD"),
        SENSOR_RESPONSE_CORRUPT("SENSOR_RESPONSE_CORRUPT"),
        /**
         * This rawValue differs from the constant's name, so getSensorError returns
         * SENSOR_ESA_CHECK only for the text "SENSOR_ESA".
         */
        SENSOR_ESA_CHECK("SENSOR_ESA"),
        SENSOR_NO_ERROR("SENSOR_NO_ERROR"),
        SENSOR_NOT_YOURS("SENSOR_NOT_YOURS"),
        INVALID_DATA("INVALID_DATA")
    }

    // Sensor State
    var state: SensorStateValue = SensorStateValue.SENSOR_NOT_DETERMINED
        set(value) {
            field = value
            preferences.setSensorState(value)
        }

    // Sensor Id
    var sensorId: String = ""
        set(value) {
            field = value
            preferences.setSensorId(value)
        }

    // Sensor Life State
    var sensorLifeState: SensorLifeState = SensorLifeState.WARMUP
        set(value) {
            field = value
            preferences.setSensorLifeState(value)
        }

    // Sensor Error
    var sensorError: SensorError = SensorError.SENSOR_IN_WARMUP
        set(value) {
            field = value
            preferences.setSensorError(value)
        }

    var esaCheck: Int = 0
        set(value) {
            field = value
            preferences.setEsaCheck(value)
        }

    var remainingWarmup: Int = 0
        set(value) {
            field = value
            preferences.setRemainingWarmup(value)
        }

    var remainingWear: Int = 0
        set(value) {
            field = value
            preferences.setRemainingWear(value)
        }

    var paired: Boolean = false
        set(value) {
            field = value
            preferences.setSensorPaired(value)
        }

    var naiEnabled: Boolean = false
        set(value) {
            field = value
            preferences.setNaiEnabled(value)
        }

    /**
     * sensor has no custom setter, so unlike every other property it is never handed to
     * preferences.
     */
    var sensor: GlucoseSensor? = null

    // Any assignment increments the stored count; the assigned value is ignored
    var bleDisconnectCount: Int = 0
        set(value) {
            field++
            preferences.setBleDisconnectCount(field)
        }

    companion object {
        /**
         * Matching is exact and case-sensitive on rawValue; null or unmatched text gives
         * SENSOR_NOT_DETERMINED.
         */
        fun getSensorStateValue(rawValue: String?): SensorStateValue =
            SensorStateValue.values().find { it.rawValue == rawValue }
                ?: SensorStateValue.SENSOR_NOT_DETERMINED

        /**
         * Null or unmatched text gives SENSOR_NO_ERROR, not SENSOR_IN_WARMUP, the sensorError
         * property's initial value.
         */
        fun getSensorError(rawValue: String?): SensorError =
            SensorError.values().find { it.rawValue == rawValue }
                ?: SensorError.SENSOR_NO_ERROR

        /**
         * Codes 6 and 8 both map to SENSOR_TERMINATED. Any other code, for example 4, maps to
         * SENSOR_NO_ERROR, so callers see an unlisted code the same as no error.
         */
        fun from(errorEvent: MSLibre3SensorErrorEvent): SensorError =
            when (errorEvent.errorCode) {
                3 -> SensorError.SENSOR_INSERTION_FAILURE
                5 -> SensorError.SENSOR_EXPIRED
                6, 8 -> SensorError.SENSOR_TERMINATED
                7 -> SensorError.SENSOR_TRANSMISSION_ERROR
                else -> SensorError.SENSOR_NO_ERROR
            }
    }
}
