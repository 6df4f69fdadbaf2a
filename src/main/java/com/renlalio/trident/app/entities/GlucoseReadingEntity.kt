package com.renlalio.trident.app.entities

import com.renlalio.trident.app.glucose.GlucoseTrend

/**
 * A glucose reading as stored: mg/dL, the sensor's life count, RangeStatus codes against the
 * reporting and the user's range, whether it can be acted on (1), its GlycemicAlarmStatus value,
 * the sensor's data-quality flags and the early start-up check's minutes.
 */
data class GlucoseReadingEntity(
    val currentGlucose: Double,
    val lifeCount: Int,
    val resultRange: Int,
    val userResultRange: Int,
    val trend: GlucoseTrend,
    val actionable: Int,
    val glycemicAlarmStatus: Int,
    val dqFlag: Int,
    val esaDuration: Int,
)
