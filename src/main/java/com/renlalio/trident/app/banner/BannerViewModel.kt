/*
 * Turns the single banner reading held by ReadingRepository into everything the glucose banner
 * shows: result text, numeric value and unit, icons, text color, dialog titles, alert and
 * notification decisions, and spoken notification text. Readings enter through
 * applyGlucoseReadingEntity or setEditBannerReading for stored entities, and through
 * applyCurrentGlucose for a live value. Each writes level state, sensor error, ranges, alarm
 * status and trend into that reading. Every getter then re-reads the reading through
 * getBannerReading and branches first on level state, then on sensor error, then on result or user
 * range, or on the classification from getGlucoseClassification. The ViewModel itself keeps only
 * the edit-note flag, the calling page and the lazily read alt-screen flag, so apply a reading and
 * set the calling page before querying getters.
 */
package com.renlalio.trident.app.banner

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.managers.PhoneStateManager
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.core.state.phone.PhoneState
import com.renlalio.trident.app.entities.CurrentGlucose
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.GlycemicAlarmStatus
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.glucose.GlucoseClassification
import com.renlalio.trident.app.glucose.GlucoseSettings
import com.renlalio.trident.app.glucose.GlucoseTrend
import com.renlalio.trident.app.glucose.GlucoseValue
import com.renlalio.trident.app.ui.banner.model.BannerReading
import com.renlalio.trident.app.ui.banner.model.BannerReadingFactory
import com.renlalio.trident.app.ui.banner.model.GlucoseLevelState
import com.renlalio.trident.app.model.glucose.reading.RangeStatus
import com.renlalio.trident.app.ui.banner.model.ReadingRepository
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import com.renlalio.trident.app.views.charts.GlucoseChartFormatter
import com.freestylelibre3.app.us.R
import java.util.Locale

/**
 * Holds no copy of the reading. The getters are computed on each access, so two reads can differ
 * if ReadingRepository's reading changes between them.
 */
class BannerViewModel (application: Application) : AndroidViewModel(application) {

    /**
     * The application context, not an activity context, so resource lookups here outlive any
     * screen that uses this ViewModel.
     */
    private val context: Context = getApplication<Application>().applicationContext
    private val TAG = BannerViewModel::class.java.name
    private val appCore = AppCore

    /**
     * True only after setEditBannerReading(null). While set, getGlucoseClassification returns NOTE
     * regardless of masked mode or the reading's values.
     */
    private var isEditNote = false
    private val phoneStateManager = PhoneStateManager
    /**
     * Defaults to DETAIL. Within this class only bannerTextColor reads it, and LIST forces black
     * text.
     */
    private var callingPage = CallingPage.DETAIL

    private var appConfig = AppConfig
    /**
     * Read once, on first use, and kept for this ViewModel's lifetime, so a later configuration
     * change is not seen here. String.toBoolean is true only for "true" in any letter case; any
     * other text, including "null", gives false.
     */
    private val altGlucoseScreens by lazy { appConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.AltGlucoseScreens.toString()).toString().toBoolean() }

    /**
     * Identifies the screen hosting the banner. Pass it through setCallingPage.
     */
    enum class CallingPage(private val rawValue: Int) {
        LIST(0),
        DETAIL(1)
    }

    /**
     * Returns 0 unless the level state is None. Inside None, warm-up and no-error readings are
     * checked in a fixed order: below range (system or user) first, then low or projected-low
     * alarm, then projected-high alarm, then above range, then high alarm. For example, a reading
     * with AboveRange result and PROJECTED_HIGH_GLUCOSE yields highGlucoseIsDangerous, not the
     * out-of-range-high message, because the projected-high test comes first. Hot and cold sensors
     * get their own messages, and other sensor errors give 0.
     */
    private fun getAlarmMessageId() : Int {
        var alarmMessageId = 0
        if(getBannerReading().getLevelState() == GlucoseLevelState.None) {
            when (getBannerReading().getSensorError()) {
                SensorState.SensorError.SENSOR_IN_WARMUP,
                SensorState.SensorError.SENSOR_NO_ERROR -> {
                    alarmMessageId = if (getBannerReading().getResultRange() == RangeStatus.BelowRange.getValue() || getBannerReading().getUserResultRange() == RangeStatus.BelowRange.getValue()) {
                        R.string.out_of_range_low_message
                    }else if (
                        getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.LOW_GLUCOSE || getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.PROJECTED_LOW_GLUCOSE
                ) {
                    R.string.lowGlucoseIsDangerous
                } else if (getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.PROJECTED_HIGH_GLUCOSE )  {
                        R.string.highGlucoseIsDangerous
                } else if (getBannerReading().getResultRange() == RangeStatus.AboveRange.getValue() || getBannerReading().getUserResultRange() == RangeStatus.AboveRange.getValue()) {
                    R.string.out_of_range_high_message
                } else if (
                    getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.HIGH_GLUCOSE ) {
                        R.string.highGlucoseIsDangerous
                    }
                    else {
                        0
                    }
                }
                SensorState.SensorError.SENSOR_HOT -> alarmMessageId =  R.string.error_sensor_too_hot_msg
                SensorState.SensorError.SENSOR_COLD ->alarmMessageId =   R.string.error_sensor_too_cold_msg
                else -> {
                }
            }
        }
        return  alarmMessageId
    }

    /**
     * Any of the four low or high alarm states, actual or projected, yields the reminder prompt.
     * NORMAL_GLUCOSE, ALARM_NOT_DETERMINED and anything else give 0, which the caller treats as no
     * prompt. Level state and sensor error are not consulted.
     */
    private fun getReminderPromptId() : Int {
        var reminderPromptId = 0
        when (getBannerReading().getGlycemicAlarmStatus()) {
            GlycemicAlarmStatus.LOW_GLUCOSE,
            GlycemicAlarmStatus.HIGH_GLUCOSE,
            GlycemicAlarmStatus.PROJECTED_HIGH_GLUCOSE,
            GlycemicAlarmStatus.PROJECTED_LOW_GLUCOSE -> {
                reminderPromptId =  R.string.glucoseWarningReminderPrompt
            }
            else -> {
            }
        }
        return reminderPromptId
    }

    /**
     * A zero id means no message, so this is null rather than a lookup of resource 0. The id is
     * computed twice, and each computation re-reads the reading.
     */
    val alarmMessage: String? get() {
        return  if (getAlarmMessageId() > 0) {
            context.getString(getAlarmMessageId())
        } else null
    }

    /**
     * Null when getReminderPromptId returns 0, otherwise the localized prompt text.
     */
    val reminderPrompt: String? get() {
        return if (getReminderPromptId() > 0) {
            context.getString(getReminderPromptId())
        } else null
    }

    /**
     * Starts from the temporary-problem title and only overrides it, so the id is never 0 and
     * getString always receives a real resource. ZeroReading, None with no error, and unlisted
     * level states or errors keep that default. Cold and hot titles apply only under None. BleOff
     * and SignalLoss pick their own titles whatever the sensor error.
     */
    private fun getWarningDialogTitleId():  Int{
        var titleResourceId =  R.string.error_sensor_temporary_problem_title
        when (getBannerReading().getLevelState()) {
            GlucoseLevelState.None -> {
                when (getBannerReading().getSensorError()) {
                    SensorState.SensorError.SENSOR_NO_ERROR -> {
                    }
                    SensorState.SensorError.SENSOR_COLD -> {
                        titleResourceId =  R.string.error_sensor_too_cold_title
                    }
                    SensorState.SensorError.SENSOR_HOT -> {
                        titleResourceId =  R.string.error_sensor_too_hot_title
                    }
                else -> {
                    }
                }
            }
            GlucoseLevelState.BleOff -> titleResourceId =  R.string.error_bluetooth_off_title
            GlucoseLevelState.ZeroReading -> {
            }
            GlucoseLevelState.SignalLoss -> titleResourceId =  R.string.signal_loss_title
            else -> {
            }
        }
        return  titleResourceId
    }

    /**
     * Always non-null, because getWarningDialogTitleId never yields 0.
     */
    val warningDialogTitle: String

        get() {
            return context.getString(getWarningDialogTitleId())
        }

    /**
     * Gives the same mapping as getWarningDialogTitleId: a temporary-problem default, cold or hot
     * under None, and Bluetooth-off or signal-loss titles for those level states. Changing one
     * does not change the other.
     */
    private fun getInfoDialogTitleId():  Int{
        var titleResourceId =  R.string.error_sensor_temporary_problem_title
        when (getBannerReading().getLevelState()) {
            GlucoseLevelState.None -> {
                when (getBannerReading().getSensorError()) {
                    SensorState.SensorError.SENSOR_NO_ERROR -> {
                    }
                    SensorState.SensorError.SENSOR_COLD -> {
                        titleResourceId =  R.string.error_sensor_too_cold_title
                    }
                    SensorState.SensorError.SENSOR_HOT -> {
                        titleResourceId = R.string.error_sensor_too_hot_title
                    }
                    else -> {
                    }
                }
            }
            GlucoseLevelState.BleOff -> titleResourceId =  R.string.error_bluetooth_off_title
            GlucoseLevelState.ZeroReading -> {
            }
            GlucoseLevelState.SignalLoss -> {
                titleResourceId = R.string.signal_loss_title
            }
            else -> {
            }
        }
        return  titleResourceId
    }

    /**
     * Always non-null, because getInfoDialogTitleId starts from a real resource id.
     */
    val infoDialogTitle: String
        get() {
            return context.getString(getInfoDialogTitleId())
        }


    /**
     * For None, only ESA check, hot and cold replace the temporary-problem default. None with
     * SENSOR_NO_ERROR therefore still returns the temporary-problem message id, not 0. ZeroReading
     * keeps the default. Level states other than the four listed set 0, which infoIconString turns
     * into null.
     */
    private fun getInfoIconStringId(): Int {
        var infoIconStringResId =  R.string.error_sensor_temporary_problem_msg
        when (getBannerReading().getLevelState()) {
            GlucoseLevelState.None ->
                when (getBannerReading().getSensorError()) {
                    SensorState.SensorError.SENSOR_ESA_CHECK -> {
                        infoIconStringResId = R.string.earlySensorStartupTimeRemaining
                    }
                    SensorState.SensorError.SENSOR_HOT -> {
                        infoIconStringResId = R.string.error_sensor_too_hot_msg
                    }
                    SensorState.SensorError.SENSOR_COLD -> {
                        infoIconStringResId = R.string.error_sensor_too_cold_msg
                    }
                    else -> {
                    }
                }
            GlucoseLevelState.ZeroReading -> {
            }
            GlucoseLevelState.BleOff -> {
                infoIconStringResId = R.string.enable_bluetooth_activation_msg
            }
            GlucoseLevelState.SignalLoss -> infoIconStringResId =  R.string.error_signal_loss_msg
            else -> {
                infoIconStringResId = 0
            }
        }
        return infoIconStringResId
    }

    /**
     * For the ESA info type, the id's string is treated as a format string and filled with a
     * pluralized duration. Every other nonzero id is returned as plain text.
     */
    val infoIconString: String?
        get() {
            var msg: String? = null
            if (getInfoIconStringId() > 0) {
                if (getInfoType() == InfoType.INFO_ESA) {
                    val formatString = context.getString(getInfoIconStringId())
                    var minutesRemaining = getBannerReading().getEsaMinutesRemaining()
                    // A reported 0 minutes is shown as 10 minutes. For example, 45 is formatted
                    // with the minutes plural for quantity 45, and 90 becomes (90 + 59) / 60 = 2
                    // with the hours plural.
                    if (minutesRemaining == 0) {
                        minutesRemaining = 10
                    }
                    // Up to 60 minutes the text is shown in minutes. Above that, 61 and 120 give 2
                    // hours, and 661 minutes and more show 12.
                    msg = if (minutesRemaining <= 60) {
                        String.format(
                            formatString,
                            context.resources?.getQuantityString(
                                R.plurals.minutes,
                                minutesRemaining,
                                minutesRemaining
                            )
                        )
                    } else {
                        // Rounded up to whole hours, at most 12
                        var hoursRemaining = (minutesRemaining + 59) / 60
                        // Caps the rounded hours at 12, so 800 minutes gives (800 + 59) / 60 = 14,
                        // which is shown as 12.
                        if (hoursRemaining > 12) {
                            hoursRemaining = 12
                        }
                        String.format(
                            formatString,
                            context.resources?.getQuantityString(
                                R.plurals.hours,
                                hoursRemaining,
                                hoursRemaining
                            )
                        )
                    }
                } else {
                    msg = context.getString(getInfoIconStringId())
                }
            }
            return msg
        }

    /**
     * Classifies what the info icon is about. Sensor errors matter only when the level state is
     * None. ZeroReading, BleOff and SignalLoss map directly to their info types whatever the
     * sensor error. Anything unlisted is NONE.
     */
    fun getInfoType(): InfoType {
        return when (getBannerReading().getLevelState()) {
            GlucoseLevelState.None ->
                when (getBannerReading().getSensorError()) {
                    SensorState.SensorError.SENSOR_NO_ERROR -> InfoType.NONE
                    SensorState.SensorError.SENSOR_ESA_CHECK -> InfoType.INFO_ESA
                    SensorState.SensorError.SENSOR_HOT -> InfoType.INFO_SENSOR_TOO_HOT
                    SensorState.SensorError.SENSOR_COLD -> InfoType.INFO_SENSOR_TOO_COLD
                    else -> InfoType.NONE
                }
            GlucoseLevelState.ZeroReading -> InfoType.INFO_SENSOR_ERROR
            GlucoseLevelState.BleOff -> InfoType.INFO_BLUETOOTH_OFF
            GlucoseLevelState.SignalLoss -> InfoType.INFO_SIGNAL_LOSS
            else -> InfoType.NONE
        }
    }

    /**
     * When the reading label matches the localized HI or LO string, the spoken form plus a period
     * is used. Otherwise the trend's string resource is used as a format string with the reading
     * label and spoken unit as its two arguments. The result is lowercased in the default locale
     * and ends with a period. For example, label "120" with mg/dL fills the trend sentence with
     * "120" and the spoken mg/dL text.
     */
    fun getNotificationText() : String
    {
        var notificationText = if (getSpokenResultId() > 0) {
            context.getString(getSpokenResultId()) + "."
        } else {
            context.getString(getTrendValue(), getReadingLabel(),context.getString(getSpokenUnitId()))
                .lowercase(Locale.getDefault()) + "."
        }
        // Appends the check-blood-glucose sentence, after a space, only when the non-actionable
        // icon feature is on and the reading is not actionable.
        if (isNonActionableIconEnabled())
        {
            notificationText = notificationText + " " + context.getString(R.string.checkBloodGlucoseNotification)
        }
        return notificationText
    }

    /**
     * Compares the displayed label text with the localized HI and LO strings, so this relies on
     * getReadingLabel returning exactly those resource strings. It returns 0 for any numeric,
     * empty or placeholder label.
     */
    private fun getSpokenResultId(): Int {
        var stringId: Int = 0
        val label = getReadingLabel()
        if (label == context.getString(R.string.str_results_HI)) {
            // Handle high range reading
            stringId = R.string.spokenHi
        } else if (label == context.getString(R.string.str_results_LO)) {
            // Handle low range reading
            stringId = R.string.spokenLo
        }
        return stringId
    }

    private fun getTrendValue(): Int {

        // The trend enum supplies the string resource that getNotificationText uses as a format
        // string.
        return getBannerReading().getTrend().getTrendStringRes()
    }

    /**
     * Any unit whose label resource is not mgdl is spoken as mmol/L.
     */
    private fun getSpokenUnitId(): Int {
        return if (GlucoseSettings.glucoseUnit.getLabelResId() == R.string.mgdl) {
            R.string.spokenMgDl
        } else {
            R.string.spokenMmolL
        }
    }

    /**
     * The configuration flag goes through the same string-to-boolean rule as the alt-screen flag.
     * It is read afresh on every call, unlike altGlucoseScreens.
     */
    fun isNonActionableIconEnabled(): Boolean {
        return appConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.EnableNonActionableIcon.toString()).toString().toBoolean() && !getBannerReading().isActionable()
    }

    private fun isAltGlucoseScreens(): Boolean {
        return altGlucoseScreens
    }

    /**
     * Only None level state yields an icon, and only for no-error, warm-up, cold or hot. With an
     * InRange system result, the alarm status decides. NORMAL or not-determined alarms then fall
     * back to the user range, so a user BelowRange gives the low out-of-range icon. With a
     * non-InRange result, only the system range is checked. An unlisted alarm status or range
     * leaves NONE.
     */
    val warningIconType: WarningIconType
        get() {
            var icon: WarningIconType = WarningIconType.NONE
            when (getBannerReading().getLevelState()) {
                GlucoseLevelState.None -> when (getBannerReading().getSensorError()) {
                    SensorState.SensorError.SENSOR_IN_WARMUP,
                    SensorState.SensorError.SENSOR_NO_ERROR -> if (getBannerReading().getResultRange() == RangeStatus.InRange.getValue()) {
                        when (getBannerReading().getGlycemicAlarmStatus()) {
                            GlycemicAlarmStatus.LOW_GLUCOSE -> icon = WarningIconType.WARNING_LOW_GLUCOSE
                            GlycemicAlarmStatus.HIGH_GLUCOSE -> icon =
                                WarningIconType.WARNING_HIGH_GLUCOSE
                            GlycemicAlarmStatus.NORMAL_GLUCOSE, GlycemicAlarmStatus.ALARM_NOT_DETERMINED -> {
                                icon = when (getBannerReading().getUserResultRange()) {
                                    RangeStatus.BelowRange.getValue() -> WarningIconType.WARNING_LOW_OUT_OF_RANGE
                                    RangeStatus.AboveRange.getValue() -> WarningIconType.WARNING_HIGH_OUT_OF_RANGE
                                    else -> WarningIconType.NONE
                                }
                            }
                            GlycemicAlarmStatus.PROJECTED_HIGH_GLUCOSE -> icon =
                                WarningIconType.WARNING_PROJECTED_HIGH_GLUCOSE
                            GlycemicAlarmStatus.PROJECTED_LOW_GLUCOSE -> icon =
                                WarningIconType.WARNING_PROJECTED_LOW_GLUCOSE
                        }
                    } else icon = if (getBannerReading().getResultRange() == RangeStatus.BelowRange.getValue()) {
                        WarningIconType.WARNING_LOW_OUT_OF_RANGE
                    } else if (getBannerReading().getResultRange() == RangeStatus.AboveRange.getValue()) {
                        WarningIconType.WARNING_HIGH_OUT_OF_RANGE
                    } else WarningIconType.NONE
                    SensorState.SensorError.SENSOR_COLD -> {
                        icon = WarningIconType.WARNING_SENSOR_TOO_COLD
                    }
                    SensorState.SensorError.SENSOR_HOT -> {
                        icon = WarningIconType.WARNING_SENSOR_TOO_HOT
                    }
                    else -> {}
                }else -> {
                }
            }
            return icon
        }

    /**
     * Masked mode always hides the reading string. Otherwise only None with SENSOR_NO_ERROR, and a
     * real classification rather than indeterminate, masked or signal/sensor, shows it. Warm-up
     * hides it here even though shouldShowNumericValue accepts warm-up.
     */
    fun isReadingStringVisible(): Boolean {
        if (ReadingRepository.isMaskedMode()) {
            return false
        }
        return when (getBannerReading().getLevelState()) {
            GlucoseLevelState.None -> when (getBannerReading().getSensorError()) {
                SensorState.SensorError.SENSOR_NO_ERROR -> when (getGlucoseClassification()) {
                    GlucoseClassification.INDETERMINATE, GlucoseClassification.GLUCOSE_MASKED_MODE, GlucoseClassification.GLUCOSE_SIGNAL_SENSOR -> false
                    else -> true
                }
                else -> false
            }
            else -> false
        }
    }

    /**
     * Requires unmasked mode and a positive mg/dL value. A value of 0.0 or below always hides the
     * number. Within None with warm-up or no error, the number is hidden only when the label is
     * the localized HI or LO text. A warm-up reading gets an empty label from getReadingLabel, so
     * it passes this test.
     */
    fun shouldShowNumericValue(): Boolean {
        var output: Boolean = false
        val maskedMode = ReadingRepository.isMaskedMode()
        if (!maskedMode && !(getBannerReading().getMgdl() <= 0.0)) {
            output = when (getBannerReading().getLevelState()) {
                GlucoseLevelState.None -> when (getBannerReading().getSensorError()) {
                    SensorState.SensorError.SENSOR_IN_WARMUP, SensorState.SensorError.SENSOR_NO_ERROR -> {
                        getGlucoseClassification()
                        when (getReadingLabel()) {
                            context.getString(R.string.str_results_HI),
                            context.getString(R.string.str_results_LO) -> false
                            else -> true
                        }
                    }
                    else -> false
                }
                else -> false
            }
        }
        return output
    }

    /**
     * Uses the same conditions as shouldShowNumericValue, so the unit label appears exactly when
     * the number does. getUnitLabel depends on this.
     */
    fun shouldShowUnit(): Boolean {
        var output: Boolean = false
        val maskedMode = ReadingRepository.isMaskedMode()
        "maskedMode->" + maskedMode
        if (!maskedMode && !(getBannerReading().getMgdl() <= 0.0)) {
            output = when (getBannerReading().getLevelState()) {
                GlucoseLevelState.None -> when (getBannerReading().getSensorError()) {
                    SensorState.SensorError.SENSOR_IN_WARMUP, SensorState.SensorError.SENSOR_NO_ERROR -> {
                        getGlucoseClassification()
                        when (getReadingLabel()) {
                            context.getString(R.string.str_results_HI),
                            context.getString(R.string.str_results_LO) -> false
                            else -> true
                        }
                    }
                    else -> false
                }
                else -> false
            }
        }
        return output
    }

    /**
     * Returns a color resource id, not a resolved color. White is the default and applies to low,
     * below-range, note and, unless alt screens are on, high and above-range readings. For
     * example, BORDERLINE_LOW is black with alt screens off and white with them on, while
     * ABOVE_RANGE is the reverse.
     */
    val bannerTextColor: Int
        get() {
            if (callingPage == CallingPage.LIST) {
                return R.color.black
            }

            var backgroundColorIsGray = false
            var textColor: Int = R.color.white
            when (getGlucoseClassification()) {
                GlucoseClassification.INDETERMINATE, GlucoseClassification.GLUCOSE_MASKED_MODE, GlucoseClassification.GLUCOSE_SIGNAL_SENSOR -> {
                    textColor = R.color.black
                }

                GlucoseClassification.GLUCOSE_GOOD, GlucoseClassification.GLUCOSE_BORDERLINE_HIGH -> {
                    textColor = R.color.black
                    backgroundColorIsGray = true
                }

                GlucoseClassification.GLUCOSE_BORDERLINE_LOW -> {
                    if (!isAltGlucoseScreens()) {
                        textColor = R.color.black
                        backgroundColorIsGray = true
                    }
                }

                GlucoseClassification.GLUCOSE_LOW, GlucoseClassification.GLUCOSE_BELOW_RANGE, GlucoseClassification.NOTE -> {}
                GlucoseClassification.GLUCOSE_ABOVE_RANGE, GlucoseClassification.GLUCOSE_HIGH -> {
                    if (isAltGlucoseScreens()) {
                        textColor = R.color.black
                    }
                }

            }
            // The gray-background cases already set black, so every path that sets this flag ends
            // with black text.
            if (backgroundColorIsGray) {
                when (getBannerReading().getGlycemicAlarmStatus()) {
                    GlycemicAlarmStatus.NORMAL_GLUCOSE, GlycemicAlarmStatus.LOW_GLUCOSE, GlycemicAlarmStatus.HIGH_GLUCOSE, GlycemicAlarmStatus.PROJECTED_HIGH_GLUCOSE, GlycemicAlarmStatus.PROJECTED_LOW_GLUCOSE, GlycemicAlarmStatus.ALARM_NOT_DETERMINED -> textColor = R.color.black
                }
            }
            return textColor
        }

    /**
     * Exposes the application context captured at construction.
     */
    val applicationContext: Context
        get() = context

    /**
     * Replaces the reading in ReadingRepository. All later getters, here and in anything else
     * reading the repository, see the new object.
     */
    fun saveBannerReading(reading: BannerReading) {
        ReadingRepository.setBannerReading(reading)
    }

    /**
     * Null switches edit-note mode on and resets the banner to a fresh reading. A non-null entity
     * switches it off. Calling applyGlucoseReadingEntity directly leaves the flag unchanged.
     */
    fun setEditBannerReading(glucoseReadingEntity: GlucoseReadingEntity?) {
        if (glucoseReadingEntity == null) {
            isEditNote = true
        } else {
            isEditNote = false
            "setEditBannerReading glucoseReadingEntity: " + glucoseReadingEntity.currentGlucose
        }
        applyGlucoseReadingEntity(glucoseReadingEntity)
    }

    /**
     * Each setter acts on whatever getBannerReading returns at that moment, so this updates the
     * reading currently in the repository rather than building a new one. Only the null case
     * stores a new reading.
     */
    fun applyGlucoseReadingEntity(glucoseReadingEntity: GlucoseReadingEntity?) {
        if (glucoseReadingEntity == null) {
            saveBannerReading(BannerReadingFactory.create(BannerReading()))
        } else {
            getBannerReading().setCurrentGlucose(glucoseReadingEntity.currentGlucose)
            getBannerReading().setEsaDuration(glucoseReadingEntity.esaDuration)
            getBannerReading().setLifeCount(glucoseReadingEntity.lifeCount)
            getBannerReading().setMgdl(glucoseReadingEntity.currentGlucose)
            getBannerReading().setResultRange(glucoseReadingEntity.resultRange)
            getBannerReading().setUserResultRange(glucoseReadingEntity.userResultRange)
            getBannerReading().setTrend(glucoseReadingEntity.trend)
            // The entity stores actionability as an integer. Only 1 counts as actionable.
            getBannerReading().setActionable(glucoseReadingEntity.actionable == 1)
            getBannerReading().setReadingAvailable(true)
            // If fromValue yields null for the stored status, the !! throws NullPointerException.
            // The entity's status must therefore be one that GlycemicAlarmStatus recognises.
            getBannerReading().setGlycemicAlarmStatus(GlycemicAlarmStatus.fromValue(glucoseReadingEntity.glycemicAlarmStatus)!!)

            // Bluetooth being disabled takes precedence over the entity's dqFlag: the reading
            // becomes BleOff with no sensor error, however its quality flag is set.
            if (phoneStateManager.getPhoneState().getPhoneServiceState(PhoneState.PhoneService.BLE) == PhoneState.PhoneServiceState.DISABLE) {
                getBannerReading().setSensorError(SensorState.SensorError.SENSOR_NO_ERROR)
                getBannerReading().setLevelState(GlucoseLevelState.BleOff)
            } else {
                // Resets to None with no error before inspecting dqFlag, so flags matching no
                // branch leave a clean reading rather than state from an earlier reading.
                getBannerReading().setLevelState(GlucoseLevelState.None)
                getBannerReading().setSensorError(SensorState.SensorError.SENSOR_NO_ERROR)
                when (glucoseReadingEntity.dqFlag) {
                    2 -> {
                        getBannerReading().setSensorError(SensorState.SensorError.INVALID_DATA)
                        getBannerReading().setLevelState(GlucoseLevelState.ZeroReading)
                    }
                    40960 -> {
                        getBannerReading().setSensorError(SensorState.SensorError.SENSOR_HOT)
                        getBannerReading().setLevelState(GlucoseLevelState.None)
                    }
                    49152 -> {
                        getBannerReading().setSensorError(SensorState.SensorError.SENSOR_COLD)
                        getBannerReading().setLevelState(GlucoseLevelState.None)
                    }
                    else -> {
                        // The exact values 40960 and 49152 also lie in this range, but they are
                        // matched first above, so they get hot or cold rather than invalid data.
                        // For example, 32768 gives ZeroReading with INVALID_DATA, while 0 or 65536
                        // keep None with no error.
                        if (glucoseReadingEntity.dqFlag in 32768..65535) {
                            getBannerReading().setSensorError(SensorState.SensorError.INVALID_DATA)
                            getBannerReading().setLevelState(GlucoseLevelState.ZeroReading)
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the current reading from a live value. Null trend, actionability and alarm status
     * default to NOT_DETERMINED, false and ALARM_NOT_DETERMINED. ESA duration comes from AppCore's
     * sensor state, or 0 if there is none. No quality flag is available here, so the sensor error
     * is always cleared and hot, cold or invalid data are never set on this path.
     */
    fun applyCurrentGlucose(currentGlucose: CurrentGlucose) {
        getBannerReading().setCurrentGlucose(currentGlucose.getCurrentGlucose())
        getBannerReading().setEsaDuration(appCore.getSensorState()?.esaCheck ?: 0)
        getBannerReading().setLifeCount(currentGlucose.getLifeCount())
        getBannerReading().setMgdl(currentGlucose.getCurrentGlucose())
        getBannerReading().setResultRange(currentGlucose.getResultRange().getValue())
        getBannerReading().setUserResultRange(currentGlucose.getUserResultRange().getValue())
        getBannerReading().setTrend(currentGlucose.getTrend() ?: GlucoseTrend.NOT_DETERMINED)
        getBannerReading().setActionable(currentGlucose.isActionable() ?: false)
        getBannerReading().setReadingAvailable(true)
        getBannerReading().setGlycemicAlarmStatus(currentGlucose.getGlycemicAlarmStatus() ?: GlycemicAlarmStatus.ALARM_NOT_DETERMINED)
        getBannerReading().setSensorError(SensorState.SensorError.SENSOR_NO_ERROR)
        "PhoneServiceState->" + phoneStateManager.getPhoneState()
            .getPhoneServiceState(PhoneState.PhoneService.BLE)
        // Bluetooth off wins first. Otherwise a glucose value of 0 or below becomes ZeroReading,
        // and anything positive becomes None.
        getBannerReading().setLevelState(
            if (phoneStateManager.getPhoneState()
                    .getPhoneServiceState(PhoneState.PhoneService.BLE) === PhoneState.PhoneServiceState.DISABLE
            ) {
                GlucoseLevelState.BleOff
            } else if (currentGlucose.getCurrentGlucose() <= 0) {
                GlucoseLevelState.ZeroReading
            } else {
                GlucoseLevelState.None
            }
        )
    }

    /**
     * ZeroReading, BleOff and SignalLoss show the warning icon in both modes. Among sensor errors,
     * masked mode also shows it for hot and cold, while unmasked mode shows it only for ESA check
     * and invalid data. Unmasked hot and cold instead get their own drawables from bannerIconId.
     */
    fun shouldShowWarningIcon(): Boolean {
        val maskedMode = ReadingRepository.isMaskedMode()
        if (maskedMode) {
            when (getBannerReading().getLevelState()) {
                GlucoseLevelState.ZeroReading, GlucoseLevelState.BleOff, GlucoseLevelState.SignalLoss -> return true
                else -> {
                    when (getBannerReading().getSensorError()) {
                        SensorState.SensorError.SENSOR_HOT, SensorState.SensorError.SENSOR_COLD, SensorState.SensorError.SENSOR_ESA_CHECK, SensorState.SensorError.INVALID_DATA -> return true
                        else -> return false
                    }
                }
            }
        } else {
            when (getBannerReading().getLevelState()) {
                GlucoseLevelState.ZeroReading, GlucoseLevelState.BleOff, GlucoseLevelState.SignalLoss -> return true
                else -> {
                    when (getBannerReading().getSensorError()) {
                        SensorState.SensorError.SENSOR_ESA_CHECK, SensorState.SensorError.INVALID_DATA -> return true
                        else -> return false
                    }
                }
            }
        }
    }

    /**
     * Returns a drawable id, or 0 for no icon. Only None level state with warm-up, no-error, cold
     * or hot produces one. Unlike warningIconType, the in-range test accepts either the system or
     * the user range being InRange. In that case the borderline and good classes get the warning
     * icon only when the alarm status is not NORMAL_GLUCOSE; for example, GOOD with
     * PROJECTED_HIGH_GLUCOSE shows it.
     */
    val bannerIconId: Int
        get() {
            var icon = 0
            when (getBannerReading().getLevelState()) {
                GlucoseLevelState.None -> when (getBannerReading().getSensorError()) {
                    SensorState.SensorError.SENSOR_IN_WARMUP, SensorState.SensorError.SENSOR_NO_ERROR -> if (getBannerReading().getResultRange() == RangeStatus.InRange.getValue() || getBannerReading().getUserResultRange() == RangeStatus.InRange.getValue()) {
                        when (getGlucoseClassification()) {
                            GlucoseClassification.INDETERMINATE, GlucoseClassification.GLUCOSE_MASKED_MODE, GlucoseClassification.GLUCOSE_SIGNAL_SENSOR, GlucoseClassification.NOTE -> {
                            }
                            GlucoseClassification.GLUCOSE_LOW -> icon = R.drawable.ic_warning_white_small
                            GlucoseClassification.GLUCOSE_BELOW_RANGE -> icon = R.drawable.ic_warning_white_small
                            GlucoseClassification.GLUCOSE_BORDERLINE_LOW -> if (getBannerReading().getGlycemicAlarmStatus() != GlycemicAlarmStatus.NORMAL_GLUCOSE) icon = R.drawable.ic_warning_white_small
                            GlucoseClassification.GLUCOSE_GOOD -> if (getBannerReading().getGlycemicAlarmStatus() != GlycemicAlarmStatus.NORMAL_GLUCOSE) icon = R.drawable.ic_warning_white_small
                            GlucoseClassification.GLUCOSE_HIGH -> icon = R.drawable.ic_warning_white_small
                            GlucoseClassification.GLUCOSE_ABOVE_RANGE -> icon = R.drawable.ic_warning_white_small
                            GlucoseClassification.GLUCOSE_BORDERLINE_HIGH -> if (getBannerReading().getGlycemicAlarmStatus() != GlycemicAlarmStatus.NORMAL_GLUCOSE) icon = R.drawable.ic_warning_white_small
                        }
                    } else if (getBannerReading().getResultRange() == RangeStatus.BelowRange.getValue() || getBannerReading().getUserResultRange() == RangeStatus.BelowRange.getValue()) {
                        icon = R.drawable.ic_warning_white_small
                    } else if (getBannerReading().getResultRange() == RangeStatus.AboveRange.getValue() || getBannerReading().getUserResultRange() == RangeStatus.AboveRange.getValue()) {
                        icon = R.drawable.ic_warning_white_small
                    }
                    SensorState.SensorError.SENSOR_COLD -> icon = R.drawable.ic_sensorcold
                    SensorState.SensorError.SENSOR_HOT -> icon = R.drawable.ic_sensorhot
                    else -> {}
                }
                else -> {}
            }
            return icon
        }

    /**
     * Set this before reading bannerTextColor. The value persists for this ViewModel until
     * changed.
     */
    fun setCallingPage(callingPage: CallingPage) {
        this.callingPage = callingPage
    }

    /**
     * When user ranges are enabled, both ranges must be InRange for the reading to count as in
     * range. Otherwise only the system range is checked. A range value that fromValue cannot map
     * to InRange, including null, counts as out of range.
     */
    private fun isOutOfRange(): Boolean {
        val result = RangeStatus.fromValue(getBannerReading().getResultRange())
        val userResult = RangeStatus.fromValue(getBannerReading().getUserResultRange())

        val outOfRange: Boolean

        outOfRange = if (BannerUtils.isUserRangeEnabled()) {
            !(result == RangeStatus.InRange && userResult == RangeStatus.InRange)
        } else {
            !(result == RangeStatus.InRange)
        }
        return outOfRange
    }

    /**
     * Every getter goes through this, so each call returns the repository's current reading.
     * Nothing here holds a reference across calls.
     */
    fun getBannerReading(): BannerReading
    {
        return ReadingRepository.getBannerReading()
    }

    fun isMaskedMode(): Boolean {
        return ReadingRepository.isMaskedMode()
    }

    /**
     * Masked mode never shows a value. It shows "reading recorded" for warm-up or no error, cold
     * or hot text, and signal loss for anything else. INVALID_DATA reads as sensor error under
     * ZeroReading but as signal loss under None. Unmasked mode shows level-state messages first,
     * then sensor-error messages, and only builds the alarm string for no-error or warm-up
     * readings.
     */
    val resultText: String
        get() {
            var resultText: String
            if (ReadingRepository.isMaskedMode()) {
                when (getBannerReading().getLevelState()) {
                    GlucoseLevelState.ZeroReading -> {
                        when (getBannerReading().getSensorError()) {
                            SensorState.SensorError.SENSOR_IN_WARMUP -> {
                                resultText = context.getString(R.string.glucoseReadingRecorded)
                            }

                            SensorState.SensorError.SENSOR_COLD ->
                                resultText = context.getString(R.string.resultsSensorTooCold)


                            SensorState.SensorError.SENSOR_NO_ERROR ->
                                resultText = context.getString(R.string.glucoseReadingRecorded)


                            SensorState.SensorError.SENSOR_HOT ->
                                resultText = context.getString(R.string.resultsSensorTooHot)


                            SensorState.SensorError.INVALID_DATA -> {
                                resultText = context.getString(R.string.resultsSensorError)
                            }

                            else -> {
                                resultText = context.getString(R.string.resultsSignalLoss)
                            }
                        }
                    }

                    GlucoseLevelState.BleOff -> {
                        resultText = context.getString(R.string.resultsBluetoothOff)
                    }

                    GlucoseLevelState.SignalLoss -> {
                        resultText = context.getString(R.string.resultsSignalLoss)
                    }

                    GlucoseLevelState.None -> {
                        when (getBannerReading().getSensorError()) {
                            SensorState.SensorError.SENSOR_COLD ->
                                resultText = context.getString(R.string.resultsSensorTooCold)


                            SensorState.SensorError.SENSOR_HOT ->
                                resultText = context.getString(R.string.resultsSensorTooHot)


                            SensorState.SensorError.INVALID_DATA -> {
                                resultText = context.getString(R.string.resultsSignalLoss)
                            }

                            SensorState.SensorError.SENSOR_IN_WARMUP -> {
                                resultText = context.getString(R.string.glucoseReadingRecorded)
                            }

                            SensorState.SensorError.SENSOR_NO_ERROR -> {
                                resultText = context.getString(R.string.glucoseReadingRecorded)
                            }

                            else -> {
                                resultText = context.getString(R.string.resultsSignalLoss)
                            }
                        }
                    }

                    else -> {
                        resultText = context.getString(R.string.resultsSignalLoss)
                    }
                }
            } else {
                when (getBannerReading().getLevelState()) {
                    GlucoseLevelState.ZeroReading -> {
                        resultText = context.getString(R.string.resultsSensorError)
                    }

                    GlucoseLevelState.BleOff -> {
                        resultText = context.getString(R.string.resultsBluetoothOff)
                    }

                    GlucoseLevelState.SignalLoss -> {
                        resultText = context.getString(R.string.resultsSignalLoss)
                    }

                    else -> {
                        when (getBannerReading().getSensorError()) {
                            SensorState.SensorError.SENSOR_COLD -> resultText =
                                context.getString(R.string.resultsSensorTooCold)

                            SensorState.SensorError.SENSOR_HOT -> resultText =
                                context.getString(R.string.resultsSensorTooHot)

                            SensorState.SensorError.SENSOR_ESA_CHECK -> {
                                resultText = context.getString(R.string.resultsSensorError)
                            }

                            SensorState.SensorError.INVALID_DATA -> {
                                resultText = context.getString(R.string.resultsSensorError)
                            }

                            else -> {
                                resultText = if (getBannerReading().getSensorError() == SensorState.SensorError.SENSOR_NO_ERROR || getBannerReading().getSensorError() == SensorState.SensorError.SENSOR_IN_WARMUP) {
                                    // Here a range value that fromValue cannot map is treated as
                                    // InRange, the opposite of isOutOfRange, where an unmapped
                                    // value counts as out of range.
                                    val result = RangeStatus.fromValue(getBannerReading().getResultRange()) ?: RangeStatus.InRange
                                    val userResult = RangeStatus.fromValue(getBannerReading().getUserResultRange()) ?: RangeStatus.InRange
                                    val alarmString = BannerUtils.getAlarmString(
                                        this,
                                        getBannerReading().getGlycemicAlarmStatus(),
                                        getBannerReading().getMgdl(),
                                        getBannerReading().getMmolValue(),
                                        result,
                                        userResult,
                                        GlucoseSettings.minGlucoseRangeMg,
                                        GlucoseSettings.maxGlucoseRangeMg
                                    )
                                    alarmString
                                } else {
                                    // Reached for sensor errors not named above, such as an error
                                    // that is neither no-error nor warm-up.
                                    BannerUtils.getPlaceholderText()
                                }
                            }
                        }
                    }
                }
            }
            return resultText
        }

    /**
     * In masked mode, only a hot or cold sensor under None shows the alert. Unmasked mode adds
     * no-error readings. Warm-up and every other level state or error give false.
     */
    fun isAlertVisible(): Boolean {
        when (ReadingRepository.isMaskedMode()) {
            true ->
                return when (getBannerReading().getLevelState()) {
                    GlucoseLevelState.None -> when (getBannerReading().getSensorError()) {
                        SensorState.SensorError.SENSOR_HOT,
                        SensorState.SensorError.SENSOR_COLD -> true

                        else -> false
                    }
                    else -> false
                }

            false ->
                if (getBannerReading().getLevelState() == GlucoseLevelState.None) {
                    when (getBannerReading().getSensorError()) {
                        SensorState.SensorError.SENSOR_HOT,
                        SensorState.SensorError.SENSOR_COLD -> return true

                        SensorState.SensorError.SENSOR_NO_ERROR -> {
                            when {
                                // If either range is not InRange, the alert shows only when one of
                                // them is BelowRange or AboveRange. Unmapped range values
                                // therefore give false rather than falling through to the
                                // classification.
                                getBannerReading().getResultRange() != RangeStatus.InRange.getValue() || getBannerReading().getUserResultRange() != RangeStatus.InRange.getValue() -> when {
                                    getBannerReading().getResultRange() == RangeStatus.BelowRange.getValue() || getBannerReading().getUserResultRange() == RangeStatus.BelowRange.getValue() -> return true
                                    getBannerReading().getResultRange() == RangeStatus.AboveRange.getValue() || getBannerReading().getUserResultRange() == RangeStatus.AboveRange.getValue() -> return true
                                    else -> return false
                                }

                                else -> when (getGlucoseClassification()) {
                                    GlucoseClassification.INDETERMINATE, GlucoseClassification.GLUCOSE_MASKED_MODE, GlucoseClassification.GLUCOSE_SIGNAL_SENSOR, GlucoseClassification.NOTE -> return false
                                    GlucoseClassification.GLUCOSE_LOW -> return getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.ALARM_NOT_DETERMINED || getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.LOW_GLUCOSE
                                    GlucoseClassification.GLUCOSE_BORDERLINE_LOW -> return getBannerReading().getGlycemicAlarmStatus() != GlycemicAlarmStatus.NORMAL_GLUCOSE
                                    // GOOD alerts only for a definite non-normal status, such as
                                    // PROJECTED_LOW_GLUCOSE. ALARM_NOT_DETERMINED gives false
                                    // here, whereas for LOW and HIGH it gives true.
                                    GlucoseClassification.GLUCOSE_GOOD -> return if (getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.ALARM_NOT_DETERMINED) false else getBannerReading().getGlycemicAlarmStatus() != GlycemicAlarmStatus.NORMAL_GLUCOSE
                                    GlucoseClassification.GLUCOSE_HIGH -> return getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.ALARM_NOT_DETERMINED || getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.HIGH_GLUCOSE
                                    GlucoseClassification.GLUCOSE_BELOW_RANGE -> return true
                                    GlucoseClassification.GLUCOSE_ABOVE_RANGE -> return true
                                    GlucoseClassification.GLUCOSE_BORDERLINE_HIGH -> return getBannerReading().getGlycemicAlarmStatus() != GlycemicAlarmStatus.NORMAL_GLUCOSE
                                }
                            }
                        }

                        else -> return false
                    }
                } else {
                    return false
                }
        }
    }

    /**
     * Exposes the same AppConfig object this ViewModel reads its flags from.
     */
    val appConfigData: AppConfig
        get() = appConfig

    /**
     * Any level state other than None, and any sensor error other than no-error or warm-up, always
     * allows the notification. Only readings that could be valid are filtered by classification,
     * out-of-range state, alt screens and alarm status.
     */
    fun shouldShowNotification(): Boolean {
        if (getBannerReading().getLevelState() == GlucoseLevelState.None) {
            when (getBannerReading().getSensorError()) {
                SensorState.SensorError.SENSOR_NO_ERROR,
                SensorState.SensorError.SENSOR_IN_WARMUP -> {
                    return when (getGlucoseClassification()) {
                        GlucoseClassification.INDETERMINATE, GlucoseClassification.GLUCOSE_MASKED_MODE, GlucoseClassification.GLUCOSE_SIGNAL_SENSOR -> true
                        // Parsed as isOutOfRange() || (!alt && (mgdl <= 70.0 || mgdl >=
                        // minGlucoseRangeMg)). With alt screens off and a minimum of 80, 65 passes
                        // because it is at most 70, while 72 fails both tests and then depends on
                        // isOutOfRange alone.
                        GlucoseClassification.GLUCOSE_LOW -> isOutOfRange() || !isAltGlucoseScreens() && (!(getBannerReading().getMgdl() > 70.0) || !(getBannerReading().getMgdl() < GlucoseSettings.minGlucoseRangeMg))
                        GlucoseClassification.GLUCOSE_BELOW_RANGE -> isOutOfRange() || !isAltGlucoseScreens()
                        GlucoseClassification.GLUCOSE_BORDERLINE_LOW -> {
                            if (isAltGlucoseScreens()) {
                                false
                            } else getBannerReading().getGlycemicAlarmStatus() != GlycemicAlarmStatus.NORMAL_GLUCOSE
                        }
                        // GOOD always notifies, except when alt screens are on and the alarm is
                        // projected high or projected low.
                        GlucoseClassification.GLUCOSE_GOOD -> !(isAltGlucoseScreens() && (getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.PROJECTED_HIGH_GLUCOSE || getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.PROJECTED_LOW_GLUCOSE))
                        GlucoseClassification.GLUCOSE_ABOVE_RANGE -> isOutOfRange() || !isAltGlucoseScreens()
                        // Like LOW, && binds before ||, so the alarm-status test applies only when
                        // alt screens are off. Out of range notifies on its own.
                        GlucoseClassification.GLUCOSE_HIGH -> isOutOfRange() || !isAltGlucoseScreens() && (getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.ALARM_NOT_DETERMINED || getBannerReading().getGlycemicAlarmStatus() == GlycemicAlarmStatus.HIGH_GLUCOSE)
                        GlucoseClassification.GLUCOSE_BORDERLINE_HIGH -> {
                            if (isAltGlucoseScreens()) {
                                false
                            } else getBannerReading().getGlycemicAlarmStatus() != GlycemicAlarmStatus.NORMAL_GLUCOSE
                        }
                        // Notes, which getGlucoseClassification yields in edit-note mode, notify
                        // only when not masked and the mg/dL value is exactly 0.0.
                        GlucoseClassification.NOTE -> {
                            !(ReadingRepository.isMaskedMode() ||
                                    getBannerReading().getMgdl() != 0.0)
                        }
                    }
                }
                else -> return true
            }
        } else {
            return true
        }
    }

    /**
     * The first element is the 16dp arrow and the second the 40dp arrow. Trends other than the
     * five listed, such as NOT_DETERMINED, give (0, 0), which callers must treat as no icon.
     */
    val trendArrowIcons: Pair<Int, Int>
        get() {
            return when (trend) {
                GlucoseTrend.FALLING_QUICKLY -> Pair(R.drawable.ic_trace_arrow_low_black_16dp, R.drawable.ic_trace_arrow_low_black_40dp)
                GlucoseTrend.FALLING -> Pair(R.drawable.ic_trace_arrow_going_low_black_16dp, R.drawable.ic_trace_arrow_going_low_black_40dp)
                GlucoseTrend.STABLE -> Pair(R.drawable.ic_trace_arrow_stable_black_16dp, R.drawable.ic_trace_arrow_stable_black_40dp)
                GlucoseTrend.RISING -> Pair(R.drawable.ic_trace_arrow_going_high_black_16dp, R.drawable.ic_trace_arrow_going_high_black_40dp)
                GlucoseTrend.RISING_QUICKLY -> Pair(R.drawable.ic_trace_arrow_high_black_16dp, R.drawable.ic_trace_arrow_high_black_40dp)
                else -> Pair(0, 0)
            }
        }

    val trend: GlucoseTrend
        get() = getBannerReading().getTrend()


    /**
     * Formats the mg/dL value for the current unit. A null system range is passed through as null,
     * while a null user range becomes InRange. For mg/dL numbers the second element is null. For
     * any other unit, or when the formatter returns the literal "LO" or "HI", both elements hold
     * the same text. getDisplayValue relies on that.
     */
    fun getGlucoseValueStrings(): Pair<String, String?> {
        val currentGlucose: Double
        val uiUnit: GlucoseUnit
        val userResultRange: RangeStatus
        val result: RangeStatus?

        currentGlucose = getBannerReading().getMgdl()
        uiUnit = GlucoseSettings.glucoseUnit
        result = RangeStatus.fromValue(getBannerReading().getResultRange())
        userResultRange = RangeStatus.fromValue(getBannerReading().getUserResultRange()) ?: RangeStatus.InRange

        val value = GlucoseChartFormatter.formatGlucoseForDisplay(currentGlucose, uiUnit, result, userResultRange, false)

        return if (GlucoseSettings.glucoseUnit == GlucoseUnit.MG_PER_DECILITER && value != "LO" && value != "HI") {
            Pair(value, null)
        } else Pair(value, value)
    }

    /**
     * In mg/dL, the text is cut at the first period, so "123.0" shows as "123". In other units,
     * the second element is always non-null because getGlucoseValueStrings pairs the value with
     * itself, so the !! holds. The value is formatted again on each call.
     */
    private fun getDisplayValue(): String {
        return if (GlucoseSettings.glucoseUnit == GlucoseUnit.MG_PER_DECILITER) {
            if (getGlucoseValueStrings().first.contains('.')) {
                val indexOfPeriod = getGlucoseValueStrings().first.indexOf('.')
                getGlucoseValueStrings().first.substring(0, indexOfPeriod)
            } else getGlucoseValueStrings().first
        } else getGlucoseValueStrings().second!!
    }

    /**
     * Null whenever shouldShowUnit is false, so the unit never appears without a visible number.
     */
    fun getUnitLabel(): String? {
        return if (shouldShowUnit()) {
            GlucoseSettings.glucoseUnit.getDisplayLabel(context)
        } else null
    }

    /**
     * Only None with SENSOR_NO_ERROR fills the label, and every other state returns an empty
     * string. Masked mode also gives an empty string through the masked classification. For low
     * and high classes, the system range is checked before the user range. For example, a
     * GLUCOSE_LOW reading with AboveRange result but BelowRange user range shows the localized LO
     * text. A range matching none of the tests gets the placeholder.
     */
    fun getReadingLabel(): String {
        var strReadingValue = ""

        if (getBannerReading().getLevelState() == GlucoseLevelState.None) {
            when (getBannerReading().getSensorError()) {
                SensorState.SensorError.SENSOR_NO_ERROR ->
                    when (getGlucoseClassification()) {
                        GlucoseClassification.INDETERMINATE,
                        GlucoseClassification.GLUCOSE_MASKED_MODE,
                        GlucoseClassification.GLUCOSE_SIGNAL_SENSOR -> {
                        }

                        GlucoseClassification.GLUCOSE_LOW,
                        GlucoseClassification.GLUCOSE_BELOW_RANGE -> {
                            if (getBannerReading().getResultRange() == RangeStatus.InRange.getValue()) {
                                strReadingValue = getDisplayValue()
                            } else if (getBannerReading().getResultRange() == RangeStatus.BelowRange.getValue()) {
                                strReadingValue = context.getString(R.string.str_results_LO)
                            } else if (getBannerReading().getUserResultRange() == RangeStatus.BelowRange.getValue()) {
                                strReadingValue = context.getString(R.string.str_results_LO)
                            } else {
                                strReadingValue = BannerUtils.getPlaceholderText()
                            }
                        }

                        GlucoseClassification.GLUCOSE_BORDERLINE_LOW -> strReadingValue = getDisplayValue()


                        GlucoseClassification.GLUCOSE_GOOD -> strReadingValue = getDisplayValue()

                        GlucoseClassification.GLUCOSE_ABOVE_RANGE,
                        GlucoseClassification.GLUCOSE_HIGH -> {
                            if (getBannerReading().getResultRange() == RangeStatus.InRange.getValue()) {
                                strReadingValue =
                                    getDisplayValue()
                            } else if (getBannerReading().getResultRange() == RangeStatus.AboveRange.getValue()) {
                                strReadingValue = context.getString(R.string.str_results_HI)
                            } else if (getBannerReading().getUserResultRange() == RangeStatus.AboveRange.getValue()) {
                                strReadingValue = context.getString(R.string.str_results_HI)
                            } else {
                                strReadingValue = BannerUtils.getPlaceholderText()
                            }
                        }

                        GlucoseClassification.GLUCOSE_BORDERLINE_HIGH -> strReadingValue = getDisplayValue()
                        GlucoseClassification.NOTE -> strReadingValue = getDisplayValue()
                    }
                else -> {
                }
            }
        }

        return strReadingValue
    }

    /**
     * Edit-note mode is checked before masked mode, so an edited note is NOTE even while masked.
     * Outside both modes, the class is computed from the reading's values by GlucoseValue.
     */
    fun getGlucoseClassification() : GlucoseClassification
    {
        var bannerReading = getBannerReading()
        var glucoseClassification : GlucoseClassification
        if (!ReadingRepository.isMaskedMode() && !isEditNote)
        {
            glucoseClassification = GlucoseValue(bannerReading).toChartPoint()
        }
        else if (isEditNote)
        {
            glucoseClassification = GlucoseClassification.NOTE
        }
        else if (ReadingRepository.isMaskedMode())
        {
            // In masked mode, any condition preventing a reading (zero reading, Bluetooth off,
            // signal loss, or a hot or cold sensor) maps to the signal/sensor class. Everything
            // else is masked.
            when(bannerReading.getLevelState())
            {
                GlucoseLevelState.ZeroReading,
                GlucoseLevelState.BleOff,
                GlucoseLevelState.SignalLoss ->
                {
                    glucoseClassification = GlucoseClassification.GLUCOSE_SIGNAL_SENSOR
                }
                GlucoseLevelState.None ->
                {
                    when(bannerReading.getSensorError())
                    {
                        SensorState.SensorError.SENSOR_HOT,
                        SensorState.SensorError.SENSOR_COLD ->
                        {
                            glucoseClassification = GlucoseClassification.GLUCOSE_SIGNAL_SENSOR
                        }
                        else ->
                        {
                            glucoseClassification = GlucoseClassification.GLUCOSE_MASKED_MODE
                        }
                    }

                }
                else ->
                {
                    glucoseClassification = GlucoseClassification.GLUCOSE_MASKED_MODE
                }
            }
        }
        else
        {
            glucoseClassification = GlucoseClassification.GLUCOSE_SIGNAL_SENSOR
        }
        return glucoseClassification
    }
}
