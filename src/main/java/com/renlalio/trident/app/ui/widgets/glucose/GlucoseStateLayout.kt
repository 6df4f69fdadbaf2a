/*
 * Colours a ConstraintLayout banner and adds a custom drawable state according to a glucose
 * classification. setGlucoseLevelClassification stores the value, sets the background from
 * getBannerBackGroundColor and calls refreshDrawableState. The framework then calls
 * onCreateDrawableState, which adds the state attribute that matches the classification, so
 * state-list resources can react to it. altGlucoseScreensEnabled changes the colour chosen for
 * borderline-low, high and above-range. It is read only when a colour is picked, so it must be set
 * before the classification to take effect. getContentDescription reports the current background
 * colour as hex text instead of a stored description.
 */
package com.renlalio.trident.app.ui.widgets.glucose

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.renlalio.trident.app.glucose.GlucoseClassification
import com.freestylelibre3.app.us.R

class GlucoseStateLayout : ConstraintLayout {
    private val TAG = GlucoseStateLayout::class.java.name

    /**
     * Each GlucoseStateLayout keeps its own classification for its color lookup and drawable
     * state.
     */
    private var mGlucoseLevelClassification = GlucoseClassification.INDETERMINATE

    companion object {
        /**
         * Each array holds exactly one attribute, so merging it adds one entry to the drawable
         * state.
         */
        private val STATE_GLUCOSE_INDETERMINATE         = intArrayOf(R.attr.state_glucose_none) // indeterminate
        private val STATE_GLUCOSE_BELOW_TARGET       = intArrayOf(R.attr.state_glucose_below_target)
        private val STATE_GLUCOSE_LOW                   = intArrayOf(R.attr.state_glucose_low)
        private val STATE_GLUCOSE_WARN_LOW              = intArrayOf(R.attr.state_glucose_danger_low) // warn low
        private val STATE_GLUCOSE_OK                    = intArrayOf(R.attr.state_glucose_normal) // in range
        private val STATE_GLUCOSE_WARN_HIGH             = intArrayOf(R.attr.state_glucose_danger_high) // warn high
        private val STATE_GLUCOSE_HIGH                  = intArrayOf(R.attr.state_glucose_high)
        private val STATE_GLUCOSE_ABOVE_TARGET       = intArrayOf(R.attr.state_glucose_above_target)
        private val STATE_GLUCOSE_SIGNAL_SENSOR         = intArrayOf(R.attr.state_glucose_signal_sensor)
        private val STATE_GLUCOSE_MASKED_MODE             = intArrayOf(R.attr.state_glucose_masked_mode)
        private val STATE_NOTE                          = intArrayOf(R.attr.state_note)
    }

    /**
     * Changing this does not recolour the banner by itself. The next setGlucoseLevelClassification
     * call applies it.
     */
    private var altGlucoseScreensEnabled = false

    /**
     * Only getBannerBackGroundColor reads this flag, and the drawable state does not depend on it.
     */
    fun setAltGlucoseScreensEnabled(glucoseScreensEnabled: Boolean) {
        altGlucoseScreensEnabled = glucoseScreensEnabled
    }

    fun setGlucoseLevelClassification(glucoseLevelClassification: GlucoseClassification) {
        mGlucoseLevelClassification = glucoseLevelClassification
        // Reading contentDescription goes through the getContentDescription override below, which
        // returns the background colour rather than this text.
        contentDescription = "GLUCOSE LEVEL CLASSIFICATION " + glucoseLevelClassification.name
        // getBannerBackGroundColor returns a resource id, and context.getColor resolves it to the
        // ARGB value.
        setBackgroundColor(context.getColor(getBannerBackGroundColor()))
        // Makes the framework call onCreateDrawableState again, so the state attribute follows the
        // new classification.
        refreshDrawableState()
    }

    @SuppressLint("GetContentDescriptionOverride")
    override fun getContentDescription(): CharSequence {
        // A background whose current drawable is a ColorDrawable (itself, for a plain color)
        // yields a color. Any other background leaves 0.
        val background : Drawable? = background
        // With no background, or a background whose current drawable is not a ColorDrawable, the
        // result is "#0". toHexString does not pad, so an opaque green 0xFF00FF00 gives
        // "#ff00ff00".
        var color = 0
        if (background != null) {
            val current : Drawable? = background.current
            if (current is ColorDrawable) {
                color = current.color
            }
        }
        return String.format("#%s", Integer.toHexString(color))
    }

    /**
     * Returns a colour resource id, not a colour. The when has no else branch, so it compiles only
     * while it covers every GlucoseClassification constant, and a new constant needs a branch here
     * and in onCreateDrawableState.
     */
    fun getBannerBackGroundColor() : Int {
        when (mGlucoseLevelClassification) {
            GlucoseClassification.GLUCOSE_LOW -> {
               return R.color.theme_glucose_low
            }
            GlucoseClassification.GLUCOSE_BELOW_RANGE -> {
                return R.color.theme_glucose_low
            }
            GlucoseClassification.GLUCOSE_BORDERLINE_LOW -> {
                // With the flag on, borderline-low takes the low colour instead of the warn
                // colour.
                return if (altGlucoseScreensEnabled) {
                    R.color.theme_glucose_low
                } else {
                    R.color.theme_glucose_warn
                }
            }
            GlucoseClassification.GLUCOSE_GOOD -> {
                return R.color.theme_glucose_ok
            }
            GlucoseClassification.GLUCOSE_BORDERLINE_HIGH -> {
                return R.color.theme_glucose_warn
            }
            // Masked mode shares the in-range colour, but it gets its own drawable state.
            GlucoseClassification.GLUCOSE_MASKED_MODE -> {
                return R.color.theme_glucose_ok
            }
            GlucoseClassification.GLUCOSE_HIGH -> {
                // With the flag on, high drops from the high colour to the warn colour.
                // Above-range below follows the same rule.
                return if (altGlucoseScreensEnabled) {
                    R.color.theme_glucose_warn
                } else {
                    R.color.theme_glucose_high
                }
            }
            GlucoseClassification.GLUCOSE_ABOVE_RANGE -> {
                return if (altGlucoseScreensEnabled) {
                    R.color.theme_glucose_warn
                } else {
                    R.color.theme_glucose_high
                }
            }
            GlucoseClassification.GLUCOSE_SIGNAL_SENSOR -> {
                return R.color.theme_glucose_signal_sensor
            }
            GlucoseClassification.NOTE -> {
                return R.color.theme_glucose_na
            }
            GlucoseClassification.INDETERMINATE -> {
                return R.color.theme_glucose_na
            }
        }
    }

    /*
     * Adds the drawable state matching the current glucose classification
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // mergeDrawableStates writes into the free slots at the end of this array, so extra space
        // is requested beyond what the caller asked for.
        val drawableState =
            super.onCreateDrawableState(extraSpace + 7)
        // Adds one attribute for each classification. For example, GLUCOSE_BORDERLINE_LOW adds
        // state_glucose_danger_low, and INDETERMINATE adds state_glucose_none.
        when (mGlucoseLevelClassification) {
            GlucoseClassification.GLUCOSE_LOW -> {
                View.mergeDrawableStates(drawableState, STATE_GLUCOSE_LOW)
            }
            GlucoseClassification.GLUCOSE_BELOW_RANGE -> {
                View.mergeDrawableStates(drawableState, STATE_GLUCOSE_BELOW_TARGET)
            }
            GlucoseClassification.GLUCOSE_BORDERLINE_LOW -> {
                View.mergeDrawableStates(drawableState, STATE_GLUCOSE_WARN_LOW)
            }
            GlucoseClassification.GLUCOSE_GOOD -> {
                View.mergeDrawableStates(drawableState, STATE_GLUCOSE_OK)
            }
            GlucoseClassification.GLUCOSE_BORDERLINE_HIGH -> {
                View.mergeDrawableStates(drawableState, STATE_GLUCOSE_WARN_HIGH)
            }
            GlucoseClassification.GLUCOSE_HIGH -> {
                View.mergeDrawableStates(drawableState, STATE_GLUCOSE_HIGH)
            }
            GlucoseClassification.GLUCOSE_ABOVE_RANGE -> {
                View.mergeDrawableStates(drawableState, STATE_GLUCOSE_ABOVE_TARGET)
            }
            GlucoseClassification.GLUCOSE_MASKED_MODE -> {
                View.mergeDrawableStates(drawableState, STATE_GLUCOSE_MASKED_MODE)
            }
            GlucoseClassification.GLUCOSE_SIGNAL_SENSOR -> {
                View.mergeDrawableStates(drawableState, STATE_GLUCOSE_SIGNAL_SENSOR)
            }
            GlucoseClassification.NOTE -> {
                View.mergeDrawableStates(drawableState, STATE_NOTE)
            }
            GlucoseClassification.INDETERMINATE -> {
                View.mergeDrawableStates(drawableState, STATE_GLUCOSE_INDETERMINATE)
            }
        }
        // This is the same array that super created, now with the classification attribute merged
        // in.
        return drawableState
    }

    /**
     * These cover creation from code and inflation from XML, with or without a default style
     * attribute.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )
}
