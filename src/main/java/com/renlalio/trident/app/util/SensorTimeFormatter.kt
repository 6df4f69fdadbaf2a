package com.renlalio.trident.app.util

import android.content.Context
import com.freestylelibre3.app.us.R

/** The time left on a sensor in words: days, else hours, else minutes. */
object SensorTimeFormatter {
    fun formatRemainingTime(context: Context, minutes: Int): String {
        val res = context.resources
        return when {
            minutes >= 24 * 60 -> res.getQuantityString(R.plurals.sensorEndsInDays, minutes / (24 * 60), minutes / (24 * 60))
            minutes >= 60 -> res.getQuantityString(R.plurals.sensorEndsInHours, minutes / 60, minutes / 60)
            else -> res.getQuantityString(R.plurals.sensorEndsInMinutes, minutes, minutes)
        }
    }
}
