package com.renlalio.trident.app.frameworks.alarms

import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType

/** The alarm engine: the alarm displays the user has cleared, by alarm number. */
object AlarmEngine {

    private val clearedDisplays = mutableSetOf<Int>()

    @Synchronized
    fun clearAlarmDisplay(alarm: Int) {
        clearedDisplays += alarm
    }

    /** Every glucose alarm showing now counts as cleared. */
    @Synchronized
    fun dismissOnGoingGlucoseAlarms() {
        clearedDisplays += listOf(GlucoseNotificationType.LOW_GLUCOSE, GlucoseNotificationType.HIGH_GLUCOSE, GlucoseNotificationType.FIX_LOW_GLUCOSE)
            .map { it.toAlarmEngineConstant() }
    }

    /** Forgets every cleared display. */
    @Synchronized
    fun resetEngine() = clearedDisplays.clear()
}
