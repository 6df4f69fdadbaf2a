package com.renlalio.trident.app.entities

/** What the sensor's glucose alarms say of a reading. */
enum class GlycemicAlarmStatus(private val value: Int) {
    NORMAL_GLUCOSE(0),
    LOW_GLUCOSE(1),
    HIGH_GLUCOSE(2),
    PROJECTED_LOW_GLUCOSE(3),
    PROJECTED_HIGH_GLUCOSE(4),
    ALARM_NOT_DETERMINED(5);

    fun getValue() = value

    companion object {
        fun fromValue(value: Int) = values().firstOrNull { it.value == value }
    }
}

