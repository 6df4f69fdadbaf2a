/*
 * Holds a banner reading's mg/dL value for chart classification. In MMOL_PER_LITER mode the value
 * is first rounded through one decimal of mmol/L and converted back, so it matches what that unit
 * displays.
 */
package com.renlalio.trident.app.glucose

import com.renlalio.trident.app.ui.banner.model.BannerReading
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import com.renlalio.trident.app.views.charts.GlucoseChartFormatter

class GlucoseValue(reading: BannerReading) {
    private val mgdl: Int = if (
            GlucoseSettings.glucoseUnit == GlucoseUnit.MMOL_PER_LITER){
                // Creates two GlucoseFormat instances only to read the factor 18;
                // MMOL_PER_LITER_APPROXIMATE takes the else branch.
                Math.rint(GlucoseChartFormatter.roundTo(reading.mgdl/ GlucoseFormat().glucoseMilligramToMillimoleFactor, 1) * GlucoseFormat().glucoseMilligramToMillimoleFactor).toInt()
            } else {
                reading.mgdl.toInt()
            }


    fun toChartPoint() = GlucoseChartFormatter.toClassification(mgdl)
}
