/*
 * Writes one info line with the phone's power-save mode and whether this package is exempt from
 * battery optimisation, both read from PowerManager at call time.
 */
package com.renlalio.trident.app.services.mobileService

import android.content.Context
import android.os.PowerManager
import com.renlalio.trident.app.frameworks.utils.Logger

/** Logs how the phone limits the app's background work. */
object LogUsageOfServices {
    fun logPowerUsage(context: Context) {
        // The !! throws if the system hands back no PowerManager.
        val power = context.getSystemService(PowerManager::class.java)!!
        Logger.info(
            "LogUsageOfServices",
            "power save ${power.isPowerSaveMode}, battery optimisation ignored ${power.isIgnoringBatteryOptimizations(context.packageName)}"
        )
    }
}
