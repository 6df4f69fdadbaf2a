package com.renlalio.trident.app.glucose

/** A set of alarm threshold ranges (mg/dL); custom is the user's own. */
enum class RangeProfile(val profileId: Int) {
    custom(0);

    /** The thresholds that an alarm of this type may take. */
    fun getRangeFor(type: GlucoseRangeType): ClosedFloatingPointRange<Double> = when (type) {
        GlucoseRangeType.lowGlucose -> 60.0..100.0
        GlucoseRangeType.highGlucose -> 120.0..400.0
        GlucoseRangeType.fixedLowGlucose -> 40.0..70.0
        GlucoseRangeType.signalLoss -> 0.0..0.0
    }
}
