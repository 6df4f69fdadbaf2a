package com.renlalio.trident.app.core.appConfig

/** One alarm's settings; alarmType is a GlucoseRangeType value. */
data class AlarmConfig(
    var alarmType: Int,
    var enabled: Boolean? = false,
    var threshold: Double = 0.0,
    var profileId: Int = 0,
    var fixedLowThreshold: Double = 0.0,
    var secondThreshold: Double = 0.0,
    var fixedLowEnabled: Boolean = false,
    var overrideDND: Boolean? = false,
)
