package com.renlalio.trident.app.settings.limits

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.glucose.GlucoseSettings
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import com.renlalio.trident.app.ui.common.LiveEvent
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Holds the reporting limits picker values and the selected unit.
 */
class ReportingLimitsViewModel : ViewModel() {

    enum class PickerType {
        High,
        Low,
    }

    sealed class UiEvent {
        object Refresh : UiEvent()
    }

    /**
     * Filled only by setupMgPickers or setupMmolPickers, and reading one before that throws
     * UninitializedPropertyAccessException. The number lists hold mg/dL or tenths of mmol/L.
     */
    lateinit var lowestValueRangeNumber: List<Int>
    lateinit var lowestValueRangeText: List<String>
    lateinit var highestValueRangeNumber: List<Int>
    lateinit var highestValueRangeText: List<String>

    private var isMgDl = true

    private val reportingLimitsUiLiveEvent = LiveEvent<UiEvent>()

    val uiLiveEvent: LiveData<UiEvent>
        get() = reportingLimitsUiLiveEvent


    /**
     * Helper to format the picker value into the correct glucose unit display.
     */
    private fun Int.format() = if (isMgDl) {
        toString()
    } else {
        // In mmol/L mode the value is in tenths, so 55 shows as "5.5" with the default locale's
        // decimal separator.
        String.format(Locale.getDefault(), "%.1f", this.mgDlToMmol())
    }

    /**
     * Helper to get the index position of the currently selected mg/dl value.
     */
    private fun Int.indexOfMgDl(pickerType: PickerType): Int {
        when (pickerType) {
            PickerType.Low -> {
                for (pos in lowestValueRangeNumber.indices) {
                    if (lowestValueRangeNumber[pos] == this) {
                        return pos
                    }
                }
            }
            PickerType.High -> {
                for (pos in highestValueRangeNumber.indices) {
                    if (highestValueRangeNumber[pos] == this) {
                        return pos
                    }
                }
            }
        }
        // -1 means the value is not in the list, which includes an empty list.
        return -1
    }

    /**
     * Helper to get the index position of the currently selected mmol/L value.
     */
    private fun Int.indexOfMmol(pickerType: PickerType): Int {
        // The match is on whole tenths, so the converted value must land exactly on a listed tenth
        // or -1 is returned.
        val mmol = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convert(this.toDouble(), GlucoseUnit.MG_PER_DECILITER)
        when (pickerType) {
            PickerType.Low -> {
                for (pos in lowestValueRangeNumber.indices) {
                    // toTenths drops anything past the first decimal, so 2.25 becomes 22.
                    if (lowestValueRangeNumber[pos] == mmol.toTenths()) {
                        return pos
                    }
                }
            }
            PickerType.High -> {
                for (pos in highestValueRangeNumber.indices) {
                    if (highestValueRangeNumber[pos] == mmol.toTenths()) {
                        return pos
                    }
                }
            }
        }
        return -1
    }

    /**
     * Helper to convert a value in tenths into its one-decimal mmol/L value.
     */
    private fun Int.mgDlToMmol() = BigDecimal
        .valueOf(this.toLong())
        .divide(BigDecimal.TEN, MathContext.DECIMAL64)
        .setScale(1, RoundingMode.HALF_DOWN)
        .toDouble()

    /**
     * Helper to format the value back to tenths
     */
    private fun Double.toTenths() = BigDecimal
        .valueOf(this)
        .multiply(BigDecimal.TEN, MathContext.DECIMAL64)
        .toInt()

    /**
     * Set a flag to let the ViewModel know which unit the users wants to use.
     */
    fun setMgDl(isMgDl: Boolean) {
        // This changes only formatting and index lookup. Lists built earlier keep their values
        // until a setup method runs again.
        this.isMgDl = isMgDl
    }

    /**
     * Given a picker previous selection, find the matching index position in the
     * current unit.
     */
    fun Int.findPickerIndex(pickerType: PickerType) = if (isMgDl) {
        indexOfMgDl(pickerType)
    } else {
        indexOfMmol(pickerType)
    }

    /**
     * Setup the mg/dL spinners array list values.
     */
    fun setupMgPickers() {
        // The lists are assigned inside this coroutine. Refresh is posted only after all four are
        // set, so observers can read them.
        viewModelScope.launch {
            lowestValueRangeNumber = GlucoseSettings.buildAscendingRange(40, 50, 5)
            lowestValueRangeText = lowestValueRangeNumber.map { it.format() }

            // Re-assign the stored lowest limit
            GlucoseSettings.setMinReportingRangeMg(GlucoseSettings.minReportingRangeMg)

            highestValueRangeNumber = GlucoseSettings.buildAscendingRange(400, 500, 10)
            highestValueRangeText = highestValueRangeNumber.map { it.format() }

            // Re-assign the stored highest limit
            GlucoseSettings.setMaxReportingRangeMg(GlucoseSettings.maxReportingRangeMg)

            reportingLimitsUiLiveEvent.post(UiEvent.Refresh)
        }
    }

    /**
     * Setup the mmol/L spinners array list values.
     */
    fun setupMmolPickers() {
        viewModelScope.launch {
            // The bounds and steps come from mg/dL figures and are kept as tenths of mmol/L,
            // matching the stored number lists.
            val begin = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convert(40.0, GlucoseUnit.MG_PER_DECILITER).toTenths()
            val finish = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convert(50.0, GlucoseUnit.MG_PER_DECILITER).toTenths()
            val increment = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convert(5.0, GlucoseUnit.MG_PER_DECILITER).toTenths()
            val topFinish = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convert(400.0, GlucoseUnit.MG_PER_DECILITER).toTenths()
            val topBegin = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convert(500.0, GlucoseUnit.MG_PER_DECILITER).toTenths()
            val topIncrement = GlucoseUnit.MMOL_PER_LITER_APPROXIMATE.convert(10.0, GlucoseUnit.MG_PER_DECILITER).toTenths()

            lowestValueRangeNumber = GlucoseSettings.buildAscendingRange(begin, finish, increment)
            lowestValueRangeText = lowestValueRangeNumber.map { it.format() }

            // Re-assign the stored lowest limit
            GlucoseSettings.setMinReportingRangeMg(GlucoseSettings.minReportingRangeMg)

            highestValueRangeNumber = GlucoseSettings.buildDescendingRange(topFinish, topBegin, topIncrement)
            highestValueRangeText = highestValueRangeNumber.map { it.format() }

            // Re-assign the stored highest limit
            GlucoseSettings.setMaxReportingRangeMg(GlucoseSettings.maxReportingRangeMg)

            reportingLimitsUiLiveEvent.post(UiEvent.Refresh)
        }
    }

    /**
     * Save the user's choice for the highest value.
     */
    fun applyHighestLimit(highIndex: Int) {
        // The stored limit is always in mg/dL. highIndex must be within highestValueRangeNumber,
        // or the lookup throws IndexOutOfBoundsException.
        GlucoseSettings.setMaxReportingRangeMg(if (isMgDl) {
            highestValueRangeNumber[highIndex]
        } else {
            // Tenths become one-decimal mmol/L, then mg/dL, rounded to the nearest whole number.
            GlucoseUnit.MG_PER_DECILITER.convert(
                highestValueRangeNumber[highIndex].mgDlToMmol(),
                GlucoseUnit.MMOL_PER_LITER_APPROXIMATE
            ).roundToInt()
        })
    }

    /**
     * Save the user's choice for the lowest value.
     */
    fun applyLowestLimit(lowIndex: Int) {
        // The stored limit is always in mg/dL. lowIndex must be within lowestValueRangeNumber.
        GlucoseSettings.setMinReportingRangeMg(if (isMgDl) {
            lowestValueRangeNumber[lowIndex]
        } else {
            GlucoseUnit.MG_PER_DECILITER.convert(
                lowestValueRangeNumber[lowIndex].mgDlToMmol(),
                GlucoseUnit.MMOL_PER_LITER_APPROXIMATE
            ).roundToInt()
        })
    }
}
