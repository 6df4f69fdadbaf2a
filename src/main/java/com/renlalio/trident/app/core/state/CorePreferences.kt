/*
 * Writes sensor-state values into the given SharedPreferences, one key each. Strings go through
 * put and the rest through typed editors. Each setter opens its own edit and apply(), so two
 * setter calls are not written together as one atomic update.
 */
package com.renlalio.trident.app.core.state

import android.content.SharedPreferences
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.glucose.SensorLifeState

/** The sensor's state, kept in shared preferences. */
class CorePreferences(val preferences: SharedPreferences) {

    /**
     * Stored as the value's rawValue, whereas the life state below is stored by enum name, so
     * renaming a SensorLifeState constant changes the text that is written.
     */
    fun setSensorState(value: SensorState.SensorStateValue) = put(SENSOR_STATE, value.rawValue)
    fun setSensorId(value: String) = put(SENSOR_ID, value)
    fun setSensorLifeState(value: SensorLifeState) = put(SENSOR_LIFE_STATE, value.name)
    fun setSensorError(value: SensorState.SensorError) = put(SENSOR_ERROR, value.rawValue)
    /**
     * Readers must use the same typed getter: getString on a key written with putInt throws
     * ClassCastException.
     */
    fun setEsaCheck(value: Int) = preferences.edit().putInt(ESA_CHECK, value).apply()
    fun setRemainingWarmup(value: Int) = preferences.edit().putInt(REMAINING_WARMUP, value).apply()
    fun setRemainingWear(value: Int) = preferences.edit().putInt(REMAINING_WEAR, value).apply()
    fun setSensorPaired(value: Boolean) = preferences.edit().putBoolean(SENSOR_PAIRED, value).apply()
    fun setNaiEnabled(value: Boolean) = preferences.edit().putBoolean(NAI_ENABLED, value).apply()
    fun setBleDisconnectCount(value: Int) = preferences.edit().putInt(BLE_DISCONNECT_COUNT, value).apply()

    private fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    /**
     * Renaming a key strands whatever was stored under the old one.
     */
    companion object {
        const val SENSOR_STATE = "sensorState"
        const val SENSOR_ID = "sensorId"
        const val SENSOR_LIFE_STATE = "sensorLifeState"
        const val SENSOR_ERROR = "sensorError"
        const val ESA_CHECK = "esaCheck"
        const val REMAINING_WARMUP = "remainingWarmup"
        const val REMAINING_WEAR = "remainingWear"
        const val SENSOR_PAIRED = "sensorPaired"
        const val NAI_ENABLED = "naiEnabled"
        const val BLE_DISCONNECT_COUNT = "bleDisconnectCount"
    }
}
