/*
 * Checks runtime permissions and battery-optimization state, builds the battery-optimization
 * exemption intent, and tests whether the stored glucose unit agrees with the configured unit of
 * measure. Permission checks go through ContextCompat.checkSelfPermission, and three of the
 * methods take the application context from TridentMainApplication.instance rather than from a
 * caller. The glucose check reads the user's unit from AppConfig and the UnitOfMeasure row from
 * AppConfigDao, logging an error through Logger for each kind of mismatch.
 */
package com.renlalio.trident.app.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import com.renlalio.trident.app.frameworks.utils.Logger

object PermissionHelper {
    private const val REQUEST_CODE = 13

    private const val PREFKEY_DEBUG_VIEW_USER_OPT_DO_NOT_ASK_AGAIN_LOCATION =
        "DEBUG_VIEW_USER_OPT_DO_NOT_ASK_AGAIN_LOCATION"

    /**
     * JvmStatic lets Java callers call this as a static method on PermissionHelper.
     */
    @JvmStatic
    fun hasWriteExternalStoragePermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * True only for config mmol with MMOL_PER_LITER, mg with MG_PER_DECILITER, or both with either
     * unit. A missing user unit returns false without logging; a missing config row or any other
     * config value logs and returns false.
     */
    fun isGlucoseUnitMatchingConfig(): Boolean {
        val glucoseUnit =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsRuntimeKeys.UserGlucoseUnit.name) as? String

        // The unit is stored as a String and parsed with toInt before GlucoseUnit.fromCode maps
        // the code.
        if (glucoseUnit != null) {
            val configValue = AppConfigDao.getConfig("UnitOfMeasure")
            if (configValue != null) {
                when {
                    configValue.configValue == "mmol" -> if (GlucoseUnit.fromCode(
                            glucoseUnit.toInt()
                        ) == GlucoseUnit.MMOL_PER_LITER
                    ) {
                        return true
                    } else Logger.error { "Application State Error: User Glucose Unit \"${glucoseUnit}\" does not match UnitOfMeasure \"mmol\"" }

                    configValue.configValue == "mg" -> if (GlucoseUnit.fromCode(
                            glucoseUnit.toInt()
                        ) == GlucoseUnit.MG_PER_DECILITER
                    ) {
                        return true
                    } else Logger.error { "Application State Error: User Glucose Unit \"${glucoseUnit}\" does not match UnitOfMeasure \"mg\"" }

                    configValue.configValue == "both" -> if (GlucoseUnit.fromCode(
                            glucoseUnit.toInt()
                        ) == GlucoseUnit.MG_PER_DECILITER || GlucoseUnit.fromCode(
                            glucoseUnit.toInt()
                        ) == GlucoseUnit.MMOL_PER_LITER
                    ) return true else Logger.error { "Application State Error: User Glucose Unit \"${glucoseUnit}\" does not match UnitOfMeasure ${configValue.configName}" }

                    else -> Logger.error { "Application State Error: Unit Of Measure is ${configValue.configName}" }
                }
            } else Logger.error { "Application State Error: Unit Of Measure is null" }
        }
        // Every mismatch branch only logs and falls through to here.
        return false
    }

    /**
     * The data Uri has the form package:<name>, naming this app as the package to exempt.
     */
    fun createBatteryOptimizationIntent(): Intent {
        val appContext = TridentMainApplication.instance.applicationContext
        return Intent().apply {
            action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            data = Uri.parse("package:${appContext.packageName}")
        }
    }

    /**
     * The safe cast and elvis give false when no PowerManager is returned.
     */
    fun isIgnoringBatteryOptimizations(): Boolean {
        val appContext = TridentMainApplication.instance.applicationContext
        return (appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isIgnoringBatteryOptimizations(
            appContext.packageName
        ) ?: false
    }

    /**
     * Works for any permission string and uses the application context, so no caller context is
     * needed.
     */
    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            TridentMainApplication.instance.applicationContext,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }
}
