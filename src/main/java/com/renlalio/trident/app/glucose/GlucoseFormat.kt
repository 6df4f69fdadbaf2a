/*
 * A NumberFormat that shows mg/dL glucose values in the unit held by GlucoseSettings when the
 * instance is built. The constructor takes a one-time copy of the unit and target range. Both
 * format overloads treat the input as mg/dL, convert it with toDisplayValue, and hand it to a
 * locale NumberFormat from getFormat. That format shows one fixed decimal for mmol/L and whole
 * numbers otherwise. The other members convert between units, step or round values, and pick
 * string resources. Parsing is not supported.
 */
package com.renlalio.trident.app.glucose

import android.annotation.SuppressLint
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import com.freestylelibre3.app.us.R
import org.apache.commons.lang3.NotImplementedException
import org.apache.commons.math3.util.Precision
import java.text.FieldPosition
import java.text.NumberFormat
import java.text.ParsePosition

class GlucoseFormat(): NumberFormat() {

    /**
     * Dividing mg/dL by 18 gives mmol/L.
     */
    val glucoseMilligramToMillimoleFactor = 18.0
    private var units: GlucoseUnit = GlucoseUnit.MG_PER_DECILITER
    private val MMOL_PER_LITER_PRECISION = 0.1
    private val MG_PER_DECILITER_PRECISION: Int = 1
    private val outOfRangeHi: String = ""
    private val outOfRangeLo: String = ""
    /**
     * These initializers run in declaration order, after the factor is set; 250 gives 250/18 =
     * 13.888…, then ×10 = 138.88, rint gives 139, and /10 gives 13.9.
     */
    private val highGlucoseThresholdMillimole = mgdlToMmol(250)
    private val lowGlucoseThresholdMillimole = mgdlToMmol(70)
    private val minimumGlucoseThresholdMillimole = mgdlToMmol(40)
    private val maximumGlucoseThresholdMillimole = mgdlToMmol(500)
    private var useMMOL: Boolean = false
    private var maxGlucoseRangeMg = 0
    private var minGlucoseRangeMg = 0

    /**
     * Runs after the property initializers and replaces the default unit. Later changes in
     * GlucoseSettings do not reach an existing instance.
     */
    init {
        units = GlucoseSettings.glucoseUnit
        useMMOL = units == GlucoseUnit.MMOL_PER_LITER || units == GlucoseUnit.MMOL_PER_LITER_APPROXIMATE
        minGlucoseRangeMg = GlucoseSettings.minGlucoseRangeMg
        maxGlucoseRangeMg = GlucoseSettings.maxGlucoseRangeMg
    }

    fun toDisplayValue(value: Number): Double? = convertForUnit(value, units)

    /**
     * Divides by 18 whenever useMMOL was set at construction; a null number gives null.
     */
    fun convertForUnit(number: Number?, unit: GlucoseUnit): Double? {
        return if (useMMOL)
            number?.toDouble()?.div(glucoseMilligramToMillimoleFactor)
        else
            number?.toDouble()
    }

    /**
     * Rounds to one decimal via tenths: 70 gives 3.888…, ×10 = 38.88, rint gives 39, so the result
     * is 3.9.
     */
    fun mgdlToMmol(mgdl: Int): Double {
        return Math.rint(mgdl.toDouble() / glucoseMilligramToMillimoleFactor * 10.0) / 10.0
    }

    /**
     * Inverse of mgdlToMmol, rounded to a whole mg/dL: 3.9 × 18 = 70.2, which gives 70.
     */
    fun mmolToMgdl(mmol: Double): Int {
        return Math.rint(mmol * glucoseMilligramToMillimoleFactor).toInt()
    }

    fun unitLabelResFor(unit: GlucoseUnit): Int =
        if (unit == GlucoseUnit.MMOL_PER_LITER || unit == GlucoseUnit.MMOL_PER_LITER_APPROXIMATE)
            R.string.mmol
        else
            R.string.mgdl

    @SuppressLint("WrongConstant")
    fun getFormat(unit: GlucoseUnit): NumberFormat {
        if(unit == GlucoseUnit.MMOL_PER_LITER ||
                unit == GlucoseUnit.MMOL_PER_LITER_APPROXIMATE) {
            val format = NumberFormat.getNumberInstance()
            format.minimumFractionDigits = 1
            format.maximumFractionDigits = 1
            return format
        } else if(unit == GlucoseUnit.MG_PER_DECILITER) {
            return NumberFormat.getIntegerInstance()
        }

        return NumberFormat.getIntegerInstance()
    }


    /**
     * The input is mg/dL: in mmol/L mode 99.0 becomes 5.5 and is written as "5.5".
     */
    override fun format(
        value: Double,
        buffer: StringBuffer,
        field: FieldPosition
    ): StringBuffer  = getFormat(units).format(toDisplayValue(value), buffer, field)

    /**
     * The size of one displayed step: 0.1 mmol/L or 1 mg/dL.
     */
    val precision: Double
        get() = if (units == GlucoseUnit.MMOL_PER_LITER || units == GlucoseUnit.MMOL_PER_LITER_APPROXIMATE)
            MMOL_PER_LITER_PRECISION
        else
            MG_PER_DECILITER_PRECISION.toDouble()

    /**
     * MG_PER_DECILITER returns the value unchanged. Any other unit divides by 18 and rounds to one
     * decimal: 100 gives 5.555…, which becomes 5.6.
     */
    fun roundToPrecision(value: Double): Double {
        return if (units == GlucoseUnit.MG_PER_DECILITER) value else Precision.round(value / glucoseMilligramToMillimoleFactor, 1)
    }

    /**
     * Moves the displayed value one precision step in the direction of delta's sign; the size of
     * delta is ignored and 0 adds nothing. In mmol/L, 180 with delta -3 gives 10.0 - 0.1 = 9.9.
     * The !! cannot fail because value is non-null.
     */
    fun formatWithDelta(value: Long, delta: Int): String {
        val precisionDouble = Math.signum(delta.toDouble()) * precision
        return getFormat(units).format(toDisplayValue(value)!! + precisionDouble)
    }


    fun unitNameResFor(unit: GlucoseUnit): Int =
        if (unit == GlucoseUnit.MMOL_PER_LITER || unit == GlucoseUnit.MMOL_PER_LITER_APPROXIMATE)
            R.string.millimole
        else
            R.string.milligrams

    /**
     * Uses the unit copied at construction.
     */
    fun unitLabelResFor(): Int {
        return unitLabelResFor(units)
    }

    fun volumeUnitResFor(unit: GlucoseUnit): Int =
        if (unit == GlucoseUnit.MMOL_PER_LITER || unit == GlucoseUnit.MMOL_PER_LITER_APPROXIMATE)
            R.string.liter
        else
            R.string.deciLiter


    /**
     * Throws on every call.
     */
    override fun parse(string: String, position: ParsePosition): Number {
        throw  NotImplementedException("No need for parsing")
    }

    /**
     * Same path as the Double overload; value is mg/dL.
     */
    override fun format(
        value: Long,
        buffer: StringBuffer,
        field: FieldPosition
    ): StringBuffer =  getFormat(units).format(toDisplayValue(value), buffer, field)


}
