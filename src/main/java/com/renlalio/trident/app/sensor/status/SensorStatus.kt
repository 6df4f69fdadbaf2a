/*
 * Reads the stored state string from the core preferences, or null when the key is missing. It
 * maps that string through SensorState.getSensorStateValue and answers true only for
 * SENSOR_ACTIVE.
 */
package com.renlalio.trident.app.sensor.status

import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.core.state.CorePreferences
import com.renlalio.trident.app.startup.Bootstrapper

/** The sensor's status as last stored by SensorState. */
object SensorStatus {

    fun isSensorActive(): Boolean = SensorState.getSensorStateValue(
        Bootstrapper.corePreferences.preferences.getString(CorePreferences.SENSOR_STATE, null)
    ) == SensorState.SensorStateValue.SENSOR_ACTIVE
}
