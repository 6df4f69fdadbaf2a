/*
 * Checks how BannerViewModel turns a glucose reading into what the banner shows: the
 * classification, text colour, icon, alarm and result texts, the reading label and the spoken
 * notification text. Each case passes a GlucoseReadingEntity to setEditBannerReading and reads the
 * derived values back. setUp turns Bluetooth on and fixes the unit to mg/dL, so labels are whole
 * mg/dL numbers.
 */
package com.renlalio.trident.app.banner

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.GlycemicAlarmStatus
import com.renlalio.trident.app.glucose.GlucoseClassification
import com.renlalio.trident.app.glucose.GlucoseSettings
import com.renlalio.trident.app.glucose.GlucoseTrend
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import com.freestylelibre3.app.us.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerViewModelTest {

    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val banner = BannerViewModel(application)

    @Before
    fun setUp() {
        shadowOf(application.getSystemService(BluetoothManager::class.java)!!.adapter).setState(BluetoothAdapter.STATE_ON)
        GlucoseSettings.setGlucoseUnit(GlucoseUnit.MG_PER_DECILITER)
    }

    /**
     * Builds a reading from the given value, alarm status, result range and data-quality flag. The
     * other constructor arguments stay fixed, including a stable trend.
     */
    private fun show(mgdl: Double, alarm: GlycemicAlarmStatus, resultRange: Int = 0, dqFlag: Int = 0) =
        banner.setEditBannerReading(GlucoseReadingEntity(mgdl, 1, resultRange, 0, GlucoseTrend.STABLE, 1, alarm.getValue(), dqFlag, 0))

    @Test
    fun readingsAreClassifiedWithTheirColoursIconsAndTexts() {
        // A low alarm gives white text, the small white warning icon and the treat-now message.
        // The label is the value in whole mg/dL.
        show(50.0, GlycemicAlarmStatus.LOW_GLUCOSE)
        assertEquals(GlucoseClassification.GLUCOSE_LOW, banner.getGlucoseClassification())
        assertEquals(R.color.white, banner.bannerTextColor)
        assertEquals(R.drawable.ic_warning_white_small, banner.bannerIconId)
        assertEquals("Low glucose can be dangerous. Treat it now.", banner.alarmMessage)
        assertEquals("50", banner.getReadingLabel())

        // A normal reading has no icon (id 0) and no alarm message.
        show(120.0, GlycemicAlarmStatus.NORMAL_GLUCOSE)
        assertEquals(GlucoseClassification.GLUCOSE_GOOD, banner.getGlucoseClassification())
        assertEquals(R.color.black, banner.bannerTextColor)
        assertEquals(0, banner.bannerIconId)
        assertNull(banner.alarmMessage)
        assertEquals("In target", banner.resultText)

        // Built directly rather than through show, because the trend here must be rising. The
        // notification text spells out both the unit and the trend.
        banner.setEditBannerReading(GlucoseReadingEntity(150.0, 1, 0, 0, GlucoseTrend.RISING, 1, 0, 0, 0))
        assertEquals("150 milligrams per deciliter, glucose rising.", banner.getNotificationText())

        show(300.0, GlycemicAlarmStatus.HIGH_GLUCOSE)
        assertEquals(GlucoseClassification.GLUCOSE_HIGH, banner.getGlucoseClassification())
        assertEquals("High glucose can be dangerous. Check your blood glucose.", banner.alarmMessage)
        assertEquals(WarningIconType.WARNING_HIGH_GLUCOSE, banner.warningIconType)

        // above the range the sensor reads
        show(520.0, GlycemicAlarmStatus.HIGH_GLUCOSE, resultRange = 2)
        // With a result range of 2, a 520 reading is classed above range, and the label becomes HI
        // instead of the number.
        assertEquals(GlucoseClassification.GLUCOSE_ABOVE_RANGE, banner.getGlucoseClassification())
        assertEquals("HI", banner.getReadingLabel())
        assertEquals("Glucose is above the range the sensor reads. Check your blood glucose.", banner.alarmMessage)
        assertEquals("Glucose is above the range the sensor reads.", banner.getNotificationText())
    }

    @Test
    fun aSensorErrorFlagGivesTheErrorText() {
        // On an otherwise normal reading, the data-quality flag alone decides the texts, icon and
        // info type; this value is expected to give the too-hot set.
        show(120.0, GlycemicAlarmStatus.NORMAL_GLUCOSE, dqFlag = 40960)
        assertEquals("Sensor too hot", banner.resultText)
        assertEquals("Your sensor is too hot. Move to a cooler place.", banner.alarmMessage)
        assertEquals(R.drawable.ic_sensorhot, banner.bannerIconId)
        assertEquals(InfoType.INFO_SENSOR_TOO_HOT, banner.getInfoType())

        // A flag of 2 is expected to give the general sensor-error texts.
        show(120.0, GlycemicAlarmStatus.NORMAL_GLUCOSE, dqFlag = 2)
        assertEquals("Sensor error", banner.resultText)
        assertEquals(InfoType.INFO_SENSOR_ERROR, banner.getInfoType())
    }
}
