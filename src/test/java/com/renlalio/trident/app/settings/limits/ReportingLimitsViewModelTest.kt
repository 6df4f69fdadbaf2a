/*
 * Checks the reporting-limit pickers in both units. The view model builds the low and high value
 * lists, locates saved values in them, and saves the picked index back to GlucoseSettings in
 * mg/dL. The unit is set before the matching setup call. The main looper is idled so that posted
 * updates land before they are read.
 */
package com.renlalio.trident.app.settings.limits

import android.os.Looper
import com.renlalio.trident.app.glucose.GlucoseSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportingLimitsViewModelTest {

    @Test
    fun mgPickersFindTheSavedValueAndSaveTheChoice() {
        val viewModel = ReportingLimitsViewModel()
        val events = mutableListOf<ReportingLimitsViewModel.UiEvent>()
        viewModel.uiLiveEvent.observeForever { events += it }
        viewModel.setMgDl(true)
        viewModel.setupMgPickers()
        shadowOf(Looper.getMainLooper()).idle()

        // Setup posts exactly one Refresh event for the view to redraw.
        assertEquals(listOf(ReportingLimitsViewModel.UiEvent.Refresh), events)
        assertEquals(listOf("40", "45", "50"), viewModel.lowestValueRangeText)
        assertEquals(11, viewModel.highestValueRangeNumber.size)
        with(viewModel) {
            assertEquals(1, 45.findPickerIndex(ReportingLimitsViewModel.PickerType.Low))
            // The high list runs from 400 to 500 in steps of 10, which makes 11 entries, so 500
            // sits at index 10.
            assertEquals(10, 500.findPickerIndex(ReportingLimitsViewModel.PickerType.High))
            // Only exact matches are found. 42 falls between the steps 40 and 45, so the result is
            // -1.
            assertEquals(-1, 42.findPickerIndex(ReportingLimitsViewModel.PickerType.Low))
        }
        viewModel.applyLowestLimit(2)
        // Index 2 of the low list is 50, and index 0 of the high list is 400.
        viewModel.applyHighestLimit(0)
        assertEquals(50, GlucoseSettings.minReportingRangeMg)
        assertEquals(400, GlucoseSettings.maxReportingRangeMg)
    }

    @Test
    fun mmolPickersHoldTenthsAndSaveInMg() {
        val viewModel = ReportingLimitsViewModel()
        viewModel.setMgDl(false)
        viewModel.setupMmolPickers()
        shadowOf(Looper.getMainLooper()).idle()

        // mmol values are held as tenths, so 22 is shown as 2.2 mmol/L.
        assertEquals(listOf(22, 24, 26), viewModel.lowestValueRangeNumber)
        assertEquals("2.2", viewModel.lowestValueRangeText[0])
        assertEquals(277, viewModel.highestValueRangeNumber.last())
        // the high picker steps by 10 mg/dL, as the mg/dL one does
        assertEquals(272, viewModel.highestValueRangeNumber[viewModel.highestValueRangeNumber.size - 2])
        viewModel.applyLowestLimit(1)
        // Index 1 is 2.4 mmol/L, which is saved as 43 mg/dL.
        assertEquals(43, GlucoseSettings.minReportingRangeMg)
    }
}
