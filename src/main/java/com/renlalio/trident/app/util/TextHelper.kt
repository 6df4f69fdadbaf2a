/*
 * Three independent string helpers with no shared state: title-casing space-separated words,
 * parsing an entire string as a number in the default locale, and splitting a string into two
 * trimmed parts at word-aware cutoffs.
 */
package com.renlalio.trident.app.util

import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Locale

object TextHelper {

    /**
     * Lowercases everything, then capitalises the first character of each space-separated piece;
     * "hELLO  world" becomes "Hello  World", with the empty piece between the double space kept.
     */
    fun normalizeText(text: String): String = text
        .lowercase(Locale.ROOT)
        .split(' ')
        .joinToString(separator = " ") { word ->
            word.replaceFirstChar { c -> c.titlecase(Locale.ROOT) }
        }

    /**
     * Uses the default locale and accepts only text parsed to its very end, so trailing characters
     * such as "1.5x" give null.
     */
    fun parseLocalizedDouble(text: String): Double? {
        val numberFormat = NumberFormat.getInstance()
        val parsePosition = ParsePosition(0)
        val number = numberFormat.parse(text, parsePosition)

        return if (number != null && parsePosition.index == text.length)
            number.toDouble()
        else null
    }

    /**
     * The first cutoff moves back to the first space before it. For "Hello big world" with cutoffs
     * 10 and 20: the space at 5 becomes the cutoff, giving "Hello" and, up to length 15, "big
     * world".
     */
    fun splitTrimmedPair(
        inputString: String,
        indexOfFirstStringCutoff: Int,
        indexOfSecondStringCutoff: Int
    ): Pair<String, String> {
        var indexOfFirstStringCutoffLimit = indexOfFirstStringCutoff
        val totalLen = inputString.length
        if (totalLen <= indexOfFirstStringCutoffLimit) {
            indexOfFirstStringCutoffLimit = totalLen
        } else {
            inputString.substring(
                0, indexOfFirstStringCutoffLimit
            ).indexOf(" ").also {
                if (it != -1) {
                    indexOfFirstStringCutoffLimit = it
                }
            }
        }
        val firstPart = inputString.substring(
            0,
            indexOfFirstStringCutoffLimit
        ).trim()
        val objUpperLimit =
            if (totalLen <= indexOfSecondStringCutoff) totalLen else indexOfSecondStringCutoff
        val secondPart = inputString.substring(
            indexOfFirstStringCutoffLimit,
            objUpperLimit
        ).trim()
        return Pair(firstPart, secondPart)
    }
}
