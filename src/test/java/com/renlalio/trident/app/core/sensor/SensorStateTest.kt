/*
 * Checks SensorState. Every property assignment writes through at once to the core preferences
 * under its own key, and the companion parsers turn stored strings and sensor error events back
 * into enum values. The stored form of sensorError is a code string that differs from the enum
 * name, so writing and parsing must use the same mapping.
 */
package com.renlalio.trident.app.core.sensor

import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SensorErrorEvent
import com.renlalio.trident.app.glucose.SensorLifeState
import com.renlalio.trident.app.startup.Bootstrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SensorStateTest {

    @Test
    fun eachChangeIsWrittenToCorePreferences() {
        val stored = Bootstrapper.corePreferences.preferences
        val state = SensorState()
        // A new SensorState writes nothing before its first assignment.
        assertFalse(stored.contains("sensorState"))

        state.state = SensorState.SensorStateValue.SENSOR_ACTIVE
        state.sensorId = "0M0001"
        state.sensorLifeState = SensorLifeState.ACTIVE
        state.sensorError = SensorState.SensorError.SENSOR_ESA_CHECK
        state.remainingWear = 20160
        state.paired = true
        // Each value is read straight from the preferences with no save call, which shows the
        // write happens on assignment. The error is stored as SENSOR_ESA, not as its enum name.
        assertEquals("SENSOR_ACTIVE", stored.getString("sensorState", null))
        assertEquals("0M0001", stored.getString("sensorId", null))
        assertEquals("ACTIVE", stored.getString("sensorLifeState", null))
        assertEquals("SENSOR_ESA", stored.getString("sensorError", null))
        assertEquals(20160, stored.getInt("remainingWear", 0))
        assertEquals(true, stored.getBoolean("sensorPaired", false))

        // the disconnect count only counts up, whatever is assigned
        state.bleDisconnectCount = 10
        // Two assignments, 10 then 0, leave 2 stored: each assignment adds one.
        state.bleDisconnectCount = 0
        assertEquals(2, stored.getInt("bleDisconnectCount", 0))
    }

    @Test
    fun parsersMapStoredStringsAndErrorCodes() {
        assertEquals(SensorState.SensorStateValue.SENSOR_ENDED, SensorState.getSensorStateValue("SENSOR_ENDED"))
        // A null string falls back to not-determined.
        assertEquals(SensorState.SensorStateValue.SENSOR_NOT_DETERMINED, SensorState.getSensorStateValue(null))
        assertEquals(SensorState.SensorError.SENSOR_ESA_CHECK, SensorState.getSensorError("SENSOR_ESA"))
        // The enum name is not the stored code, so parsing it gives no error.
        assertEquals(SensorState.SensorError.SENSOR_NO_ERROR, SensorState.getSensorError("SENSOR_ESA_CHECK"))
        // Error events map by their numeric code; code 0 gives no error.
        assertEquals(SensorState.SensorError.SENSOR_INSERTION_FAILURE, SensorState.from(MSLibre3SensorErrorEvent(3)))
        assertEquals(SensorState.SensorError.SENSOR_EXPIRED, SensorState.from(MSLibre3SensorErrorEvent(5)))
        assertEquals(SensorState.SensorError.SENSOR_TERMINATED, SensorState.from(MSLibre3SensorErrorEvent(8)))
        assertEquals(SensorState.SensorError.SENSOR_TRANSMISSION_ERROR, SensorState.from(MSLibre3SensorErrorEvent(7)))
        assertEquals(SensorState.SensorError.SENSOR_NO_ERROR, SensorState.from(MSLibre3SensorErrorEvent(0)))
    }
}
