package com.renlalio.trident.app.model.settings.user.units

import android.content.Context
import com.freestylelibre3.app.us.R

/**
 * The user's glucose unit; rawValue is the code stored in the config table. convert is called on the
 * target unit with the unit the value is in.
 */
enum class GlucoseUnit(val rawValue: Int) {
    MG_PER_DECILITER(0),
    MMOL_PER_LITER(1),
    MMOL_PER_LITER_APPROXIMATE(2);

    private val isMmol: Boolean
        get() = this != MG_PER_DECILITER

    fun convert(value: Double, from: GlucoseUnit): Double = when {
        isMmol == from.isMmol -> value
        isMmol -> value / MG_PER_MMOL
        else -> value * MG_PER_MMOL
    }

    /** The unit's short label (mg/dL or mmol/L). */
    fun getLabelResId(): Int = if (isMmol) R.string.mmol else R.string.mgdl

    fun getDisplayLabel(context: Context): String = context.getString(getLabelResId())

    companion object {
        private const val MG_PER_MMOL = 18.0

        fun fromValue(value: Int): GlucoseUnit = values().firstOrNull { it.rawValue == value } ?: MG_PER_DECILITER

        fun fromCode(code: Int): GlucoseUnit = fromValue(code)
    }
}
