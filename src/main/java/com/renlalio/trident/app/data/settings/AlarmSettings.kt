package com.renlalio.trident.app.data.settings

import com.google.gson.Gson
import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.glucose.ConfigScope
import com.renlalio.trident.app.glucose.GlucoseRangeType

/** The alarms' settings, one row of the config table each (AlarmConfig_<type>, JSON). */
object AlarmSettings {

    /** The settings of an alarm type, or null when it has none. */
    fun alarmFor(type: Int): AlarmConfig? =
        AppConfigDao.getConfig("AlarmConfig_$type")?.let { Gson().fromJson(it.configValue, AlarmConfig::class.java) }

    /** Every alarm back to its default: off, no threshold, no DND override. */
    fun retrieveDefaultAlarms() {
        for (type in GlucoseRangeType.values()) save(AlarmConfig(type.value))
    }

    /** Sets an alarm; the threshold is kept within range. */
    fun configureAlarm(
        type: Int,
        enabled: Boolean,
        threshold: Double,
        profileId: Int,
        range: ClosedFloatingPointRange<Double>,
        fixedLowThreshold: Double,
        secondThreshold: Double,
        fixedLowEnabled: Boolean,
    ) = save(AlarmConfig(type, enabled, threshold.coerceIn(range), profileId, fixedLowThreshold, secondThreshold, fixedLowEnabled))

    private fun save(config: AlarmConfig) {
        AppConfigDao.setConfig("AlarmConfig_${config.alarmType}", 0, Gson().toJson(config), ConfigScope.RUNTIME)
    }
}
