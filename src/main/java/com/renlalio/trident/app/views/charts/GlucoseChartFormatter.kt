package com.renlalio.trident.app.views.charts

import com.renlalio.trident.app.glucose.GlucoseFormat
import com.renlalio.trident.app.model.glucose.reading.RangeStatus
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit

/** Glucose values as the charts and alarms show them. */
object GlucoseChartFormatter {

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
