package com.renlalio.trident.app.views.charts

import com.renlalio.trident.app.glucose.GlucoseClassification
import com.renlalio.trident.app.glucose.GlucoseFormat
import com.renlalio.trident.app.glucose.GlucoseSettings
import com.renlalio.trident.app.model.glucose.reading.RangeStatus
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import org.apache.commons.math3.util.Precision

/** Glucose values as the charts and alarms show them. */
object GlucoseChartFormatter {

    fun roundTo(value: Double, decimals: Int) = Precision.round(value, decimals)

    /**
     * A reading (mg/dL) against the reporting range, the low (70) and high (250) glucose levels and the
     * user's target range.
     */
    fun toClassification(mgdl: Int): GlucoseClassification = when {
        mgdl <= 0 -> GlucoseClassification.INDETERMINATE
        mgdl < GlucoseSettings.minReportingRangeMg -> GlucoseClassification.GLUCOSE_BELOW_RANGE
        mgdl < 70 -> GlucoseClassification.GLUCOSE_LOW
        mgdl < GlucoseSettings.minGlucoseRangeMg -> GlucoseClassification.GLUCOSE_BORDERLINE_LOW
        mgdl <= GlucoseSettings.maxGlucoseRangeMg -> GlucoseClassification.GLUCOSE_GOOD
        mgdl < 250 -> GlucoseClassification.GLUCOSE_BORDERLINE_HIGH
        mgdl <= GlucoseSettings.maxReportingRangeMg -> GlucoseClassification.GLUCOSE_HIGH
        else -> GlucoseClassification.GLUCOSE_ABOVE_RANGE
    }

    /** A reading (mg/dL) in unit; outside the reporting range (resultRange) LO or HI when showOutOfRange. */
    fun formatGlucoseForDisplay(
        valueMg: Double,
        unit: GlucoseUnit,
        resultRange: RangeStatus?,
        userRange: RangeStatus?,
        showOutOfRange: Boolean,
    ): String = when {
        showOutOfRange && resultRange == RangeStatus.BelowRange -> "LO"
        showOutOfRange && resultRange == RangeStatus.AboveRange -> "HI"
        else -> GlucoseFormat().getFormat(unit).format(unit.convert(valueMg, GlucoseUnit.MG_PER_DECILITER))
    }
}
