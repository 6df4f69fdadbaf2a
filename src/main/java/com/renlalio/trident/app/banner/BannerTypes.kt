package com.renlalio.trident.app.banner

/** Which warning icon the banner shows. */
enum class WarningIconType {
    NONE,
    WARNING_LOW_GLUCOSE,
    WARNING_HIGH_GLUCOSE,
    WARNING_PROJECTED_LOW_GLUCOSE,
    WARNING_PROJECTED_HIGH_GLUCOSE,
    WARNING_LOW_OUT_OF_RANGE,
    WARNING_HIGH_OUT_OF_RANGE,
    WARNING_SENSOR_TOO_COLD,
    WARNING_SENSOR_TOO_HOT,
}

/** Which information the banner's info icon opens. */
enum class InfoType {
    NONE,
    INFO_ESA,
    INFO_SENSOR_TOO_HOT,
    INFO_SENSOR_TOO_COLD,
    INFO_SENSOR_ERROR,
    INFO_BLUETOOTH_OFF,
    INFO_SIGNAL_LOSS,
}
