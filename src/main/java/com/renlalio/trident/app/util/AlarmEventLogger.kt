/*
 * Writes one info line per alarm event under the AlarmEvent tag, with the type first and the three
 * flags after it.
 */
package com.renlalio.trident.app.util

import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType

/** Logs what happened to an alarm. */
object AlarmEventLogger {
    fun logAlarmEvent(shown: Boolean, cleared: Boolean, dismissed: Boolean, type: GlucoseNotificationType?) {
        // A null type shows as "null", as in "null shown=true cleared=false dismissed=false".
        Logger.info("AlarmEvent", "$type shown=$shown cleared=$cleared dismissed=$dismissed")
    }
}
