package com.renlalio.trident.app.ui.alarm.model

/** The alarm notifications the user can clear or dismiss; requestCode is GlucoseAlarmService's code. */
enum class GlucoseNotificationType(val serializedValue: Int, val requestCode: Int) {
    LOW_GLUCOSE(1, 1020),
    HIGH_GLUCOSE(2, 1025),
    FIX_LOW_GLUCOSE(3, 1015),
    SIGNAL_LOSS(4, 1035),
    SENSOR_ENDED(5, 1030);

    /** The alarm engine's number for this alarm: its request code. */
    fun toAlarmEngineConstant() = requestCode

    companion object {
        fun deserialize(value: Int) = values().firstOrNull { it.serializedValue == value }

        fun fromGlucoseAlarmServiceRequestCode(code: Int) = values().firstOrNull { it.requestCode == code }
    }
}
