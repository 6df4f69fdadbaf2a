/*
 * Pairs each exercise intensity level, including NONE when no type is chosen, with the string
 * resource that labels it.
 */
package com.renlalio.trident.app.exercise.intensity

import androidx.annotation.StringRes
import com.freestylelibre3.app.us.R

enum class ExerciseIntensity(@StringRes private val stringResId: Int) {
    NONE(R.string.noExerciseTypeChosen),
    LOW(R.string.lowIntensity),
    MEDIUM(R.string.mediumIntensity),
    HIGH(R.string.highIntensity);

    @StringRes
    fun getStringResId(): Int = this.stringResId
}
