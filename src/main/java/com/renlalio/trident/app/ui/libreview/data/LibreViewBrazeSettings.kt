package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.startup.Bootstrapper
import java.util.UUID

import com.braze.configuration.BrazeConfig

/** The app's Braze settings, to which the keys are added when Braze is configured. */
object LibreViewBrazeSettings {
    val brazeConfig: BrazeConfig.Builder
        get() = BrazeConfig.Builder().setIsSessionStartBasedTimeoutEnabled(false)

    /** This install's id with Braze, made on first use. */
    fun getBrazeId(): String = Bootstrapper.sharedPreferences().getString(BRAZE_ID, null)
        ?: UUID.randomUUID().toString().also { Bootstrapper.sharedPreferences().edit().putString(BRAZE_ID, it).apply() }

    /** The next id is a new one. */
    fun reset() = Bootstrapper.sharedPreferences().edit().remove(BRAZE_ID).apply()

    private const val BRAZE_ID = "BRAZE_ID"
}
