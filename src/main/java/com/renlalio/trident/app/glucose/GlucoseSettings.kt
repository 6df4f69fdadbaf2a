/*
 * Process-wide cache of glucose settings: the unit, the target range and the reporting range in
 * mg/dL, plus a user-thresholds flag. The object's init loads each value from AppConfigDao on
 * first access and keeps the built-in default when no row exists. Each setter writes the value as
 * a string with RUNTIME scope, then updates the cache. The range builders produce the selectable
 * values for high and low entry, and classifyGlucose maps a saved range code to a RangeStatus.
 * GlucoseFormat copies the unit and range from here when it is constructed.
 */
package com.renlalio.trident.app.glucose

import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.model.glucose.reading.RangeStatus
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import com.renlalio.trident.app.startup.Bootstrapper

object GlucoseSettings {
    private val TAG = GlucoseSettings::class.java.name

    // mg/dL glucose entry increments and bounds
    const  val MG_DL_HIGH_GLUCOSE_MIN_VALUE = 120
    /**
     * buildAscendingRange(120, 400, 10) yields 29 values.
     */
    const  val MG_DL_HIGH_GLUCOSE_MAX_VALUE = 400
    const  val MG_DL_HIGH_GLUCOSE_INCREMENT = 10

    /**
     * buildAscendingRange(60, 100, 5) yields 9 values, 60 through 100.
     */
    const  val MG_DL_LOW_GLUCOSE_MIN_VALUE = 60
    const  val MG_DL_LOW_GLUCOSE_MAX_VALUE = 100
    const  val MG_DL_LOW_GLUCOSE_INCREMENT = 5

    // mmol/L glucose entry increments and bounds (increment 1 @ 1 digit precision)
    const val MMOL_HIGH_GLUCOSE_MIN_VALUE_X10 = 67         // == 6.7 mmol/L
    /**
     * Values are tenths of mmol/L, so increment 1 is 0.1 mmol/L and 67..222 gives 156 values.
     */
    const  val MMOL_HIGH_GLUCOSE_MAX_VALUE_X10 = 222       // == 22.2 mmol/L
    const  val MMOL_HIGH_GLUCOSE_INCREMENT_X10 = 1

    const  val MMOL_LOW_GLUCOSE_MIN_VALUE_X10 = 33         // == 3.3 mmol/L
    const  val MMOL_LOW_GLUCOSE_MAX_VALUE_X10 = 56         // == 5.6 mmol/L
    const  val MMOL_LOW_GLUCOSE_INCREMENT_X10 = 1

    // values from min up to max, inclusive
    fun buildAscendingRange(min: Int, max: Int, step: Int): List<Int> {
        // Starts at min, so min is always included. max appears only if (max - min) is a multiple
        // of step: (60, 100, 15) gives 60, 75, 90. min > max gives an empty list.
        val result = mutableListOf<Int>()
        var value = min
        // step must be positive, otherwise the loop never ends when min <= max.
        while (value <= max) {
            result.add(value)
            value += step
        }
        return result
    }

    // values stepped down from max to min, returned in ascending order
    fun buildDescendingRange(min: Int, max: Int, step: Int): List<Int> {
        val result = ArrayList<Int>()
        // Starts at max, so max is always included and min may be skipped: (60, 100, 15) collects
        // 100, 85, 70.
        var value = max
        while (value >= min) {
            result.add(value)
            value -= step
        }
        // Reverses into ascending order: 70, 85, 100.
        result.reverse()
        return result
    }

    // cached values from AppConfigDao
    private var _glucoseUnit: GlucoseUnit = GlucoseUnit.MG_PER_DECILITER
    val glucoseUnit: GlucoseUnit
        get() = _glucoseUnit

    /**
     * Fallbacks used when no stored row exists.
     */
    private var _minGlucoseRangeMg: Int = 70
    val minGlucoseRangeMg: Int
        get() = _minGlucoseRangeMg

    private var _maxGlucoseRangeMg: Int = 180
    val maxGlucoseRangeMg: Int
        get() = _maxGlucoseRangeMg

    private var _minReportingRangeMg: Int = 40
    val minReportingRangeMg: Int
        get() = _minReportingRangeMg

    private var _maxReportingRangeMg: Int = 500
    val maxReportingRangeMg: Int
        get() = _maxReportingRangeMg

    /**
     * Assigned once in init, so later changes to the stored flag are not seen until the process
     * restarts.
     */
    private val userThresholdsEnabled: Boolean

    /**
     * Runs once, on first access to the object, and reads from the database synchronously on the
     * calling thread.
     */
    init {
        // fetch cached config values from database
        var configValue = AppConfigDao.getConfig(AppConfigConstKeys.UserSettingsRuntimeKeys.UserGlucoseUnit.toString())
        if (configValue != null) {
            // Stored as the unit's integer rawValue; a non-numeric string throws
            // NumberFormatException here.
            _glucoseUnit = GlucoseUnit.fromValue(configValue.configValue.toInt())
        }

        configValue = AppConfigDao.getConfig(AppConfigConstKeys.UserSettingsRuntimeKeys.UserMinGlucoseRange.toString())
        if (configValue != null) {
            // Drops any fractional part without rounding: "70.0" gives 70 and "69.9" gives 69.
            _minGlucoseRangeMg = configValue.configValue.split('.').first().toInt()
        }

        configValue = AppConfigDao.getConfig(AppConfigConstKeys.UserSettingsRuntimeKeys.UserMaxGlucoseRange.toString())
        if (configValue != null) {
            _maxGlucoseRangeMg = configValue.configValue.split('.').first().toInt()
        }

        configValue = AppConfigDao.getConfig(AppConfigConstKeys.UserSettingsRuntimeKeys.UserGMin.toString())
        if (configValue != null) {
            _minReportingRangeMg = configValue.configValue.split('.').first().toInt()
        }

        configValue = AppConfigDao.getConfig(AppConfigConstKeys.UserSettingsRuntimeKeys.UserGMax.toString())
        if (configValue != null) {
            _maxReportingRangeMg = configValue.configValue.split('.').first().toInt()
        }

        // Read from Bootstrapper's config store rather than AppConfigDao. A missing or non-String
        // value gives false, and toBoolean is true only for "true" in any case.
        val useThresholdsString =
                Bootstrapper.configStore()
                        .retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.UserThresholds.toString()) as? String
        userThresholdsEnabled = useThresholdsString?.toBoolean() ?: false
    }


    // with user thresholds on, readings saved as in range are re-checked against the reporting range
    fun classifyGlucose(result: Double, savedClassificationValue: Int):  RangeStatus {
        val minReportingRange = minReportingRangeMg
        val maxReportingRange = maxReportingRangeMg
        val glucoseUnit = glucoseUnit
        // Only readings saved as in range are re-checked; a saved below or above code is returned
        // as stored.
        if(userThresholdsEnabled && savedClassificationValue == RangeStatus.InRange.code) {
            // Only MMOL_PER_LITER takes this branch; MMOL_PER_LITER_APPROXIMATE is compared in
            // mg/dL below.
            if(glucoseUnit == GlucoseUnit.MMOL_PER_LITER) {
                // result is truncated to Int before conversion, so 39.9 is converted as 39.
                val glucoseMmolValue =
                    Bootstrapper.unitConverter().mgdlToMmol(result.toInt())
                val minGlucoseRange =
                    Bootstrapper.unitConverter().mgdlToMmol(minReportingRange)
                val maxGlucoseRange =
                    Bootstrapper.unitConverter().mgdlToMmol(maxReportingRange)
                // Both bounds are inclusive: a value equal to min or max is InRange.
                return if (glucoseMmolValue < minGlucoseRange) {
                    RangeStatus.BelowRange
                } else if (glucoseMmolValue > maxGlucoseRange) {
                    RangeStatus.AboveRange
                } else {
                    RangeStatus.InRange
                }
            } else {
                // Compares the raw Double, so 39.9 against a minimum of 40 is BelowRange.
                return if (result < minReportingRange) {
                    RangeStatus.BelowRange
                } else if (result > maxReportingRange) {
                    RangeStatus.AboveRange
                } else {
                    RangeStatus.InRange
                }
            }
        } else {
            // Any unrecognised code falls back to InRange.
            return when(savedClassificationValue) {
                RangeStatus.InRange.code -> RangeStatus.InRange
                RangeStatus.BelowRange.code ->  RangeStatus.BelowRange
                RangeStatus.AboveRange.code ->  RangeStatus.AboveRange
                else ->  RangeStatus.InRange
            }
        }
    }

    /**
     * Persists first, then updates the cache, so a throwing write leaves the cached unit
     * unchanged. The unit is stored as its rawValue, which init reads back.
     */
    fun setGlucoseUnit(unit: GlucoseUnit) {
        AppConfigDao.setConfig(
            AppConfigConstKeys.UserSettingsRuntimeKeys.UserGlucoseUnit.toString(),
            0,
        unit.rawValue.toString(),
        ConfigScope.RUNTIME)
        _glucoseUnit = unit
    }

    /**
     * No bounds or min < max check is made. The plain integer string written here parses back
     * directly in init.
     */
    fun setMinGlucoseRangeMg(value: Int) {
        AppConfigDao.setConfig(
            AppConfigConstKeys.UserSettingsRuntimeKeys.UserMinGlucoseRange.toString(),
            0,
        value.toString(),
        ConfigScope.RUNTIME)
        _minGlucoseRangeMg = value
    }


    fun setMaxGlucoseRangeMg(value: Int) {
        AppConfigDao.setConfig(
            AppConfigConstKeys.UserSettingsRuntimeKeys.UserMaxGlucoseRange.toString(),
            0,
            value.toString(),
            ConfigScope.RUNTIME)
        _maxGlucoseRangeMg = value
    }

    /**
     * The reporting range only affects classifyGlucose when user thresholds are enabled.
     */
    fun setMaxReportingRangeMg(value: Int) {
        AppConfigDao.setConfig(
            AppConfigConstKeys.UserSettingsRuntimeKeys.UserGMax.toString(),
            0,
            value.toString(),
            ConfigScope.RUNTIME)
        _maxReportingRangeMg = value
    }

    fun setMinReportingRangeMg(value: Int) {
        AppConfigDao.setConfig(
            AppConfigConstKeys.UserSettingsRuntimeKeys.UserGMin.toString(),
            0,
        value.toString(),
        ConfigScope.RUNTIME)
        _minReportingRangeMg = value
    }

    // updates the cached unit without persisting it
    fun setCachedGlucoseUnit(unit: GlucoseUnit) {
        // The next initialization of the object loads the stored unit, not this one.
        _glucoseUnit = unit
    }
}
