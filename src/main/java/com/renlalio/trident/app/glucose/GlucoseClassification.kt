package com.renlalio.trident.app.glucose

/** Where a reading stands, as the banner and charts colour it. */
enum class GlucoseClassification {
    INDETERMINATE,
    GLUCOSE_BELOW_RANGE,
    GLUCOSE_LOW,
    GLUCOSE_BORDERLINE_LOW,
    GLUCOSE_GOOD,
    GLUCOSE_BORDERLINE_HIGH,
    GLUCOSE_HIGH,
    GLUCOSE_ABOVE_RANGE,
    GLUCOSE_SIGNAL_SENSOR,
    GLUCOSE_MASKED_MODE,
    NOTE,
}
