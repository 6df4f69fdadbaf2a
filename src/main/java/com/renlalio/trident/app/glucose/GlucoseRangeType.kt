package com.renlalio.trident.app.glucose

/** The kinds of glucose alarm. */
enum class GlucoseRangeType(val value: Int) {
    lowGlucose(0),
    highGlucose(1),
    fixedLowGlucose(2),
    signalLoss(3);

    val code get() = value
}
