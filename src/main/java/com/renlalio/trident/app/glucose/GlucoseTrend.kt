/*
 * Trend states keyed by their stored integer codes, with lookup from a code and mapping to a
 * display string resource.
 */
package com.renlalio.trident.app.glucose

import androidx.annotation.StringRes
import com.freestylelibre3.app.us.R

enum class GlucoseTrend(val rawValue: Int) {
    NOT_DETERMINED(0),
    FALLING_QUICKLY(1),
    FALLING(2),
    STABLE(3),
    RISING(4),
    RISING_QUICKLY(5);

    companion object {
        /**
         * Scans every constant; a code with no match returns null.
         */
        fun fromRawValue(rawVal: Int): GlucoseTrend? {
            for (c in GlucoseTrend.values()) {
                if (c.rawValue == rawVal){
                    return c
                }
            }
            return null
        }
    }

    @StringRes
    fun getTrendStringRes(): Int = when (this) {
        FALLING_QUICKLY -> R.string.resultWithTrendFallingQuickly
        FALLING -> R.string.resultWithTrendFalling
        STABLE -> R.string.resultWithTrendStable
        RISING -> R.string.resultWithTrendRising
        RISING_QUICKLY -> R.string.resultWithTrendRisingQuickly
        // Shares the stable text, so the two states cannot be told apart by the string alone.
        NOT_DETERMINED -> R.string.resultWithTrendStable
    }
}
