package com.renlalio.trident.app.banner

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.entities.GlycemicAlarmStatus
import com.renlalio.trident.app.model.glucose.reading.RangeStatus
import com.freestylelibre3.app.us.R

/** Texts of the glucose banner. */
object BannerUtils {

    /** Shown where no value can be. */
    fun getPlaceholderText() = "--"

    /** The user set thresholds of their own (config UserThresholds). */
    fun isUserRangeEnabled() =
        AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.UserThresholds.toString()).toString().toBoolean()

    /** What the reading means: out of range or alarmed first, then projected, then against the target range (mg/dL). */
    fun getAlarmString(
        viewModel: BannerViewModel,
        status: GlycemicAlarmStatus,
        mgdl: Double,
        mmol: Double,
        result: RangeStatus,
        userResult: RangeStatus,
        minRangeMg: Int,
        maxRangeMg: Int,
    ): String = viewModel.applicationContext.getString(
        when {
            result == RangeStatus.BelowRange || userResult == RangeStatus.BelowRange || status == GlycemicAlarmStatus.LOW_GLUCOSE -> R.string.bannerLowGlucose
            result == RangeStatus.AboveRange || userResult == RangeStatus.AboveRange || status == GlycemicAlarmStatus.HIGH_GLUCOSE -> R.string.bannerHighGlucose
            status == GlycemicAlarmStatus.PROJECTED_LOW_GLUCOSE -> R.string.bannerGoingLow
            status == GlycemicAlarmStatus.PROJECTED_HIGH_GLUCOSE -> R.string.bannerGoingHigh
            mgdl < minRangeMg -> R.string.bannerBelowTarget
            mgdl > maxRangeMg -> R.string.bannerAboveTarget
            else -> R.string.bannerInTarget
        }
    )
}
