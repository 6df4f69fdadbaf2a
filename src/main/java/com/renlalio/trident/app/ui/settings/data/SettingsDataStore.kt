package com.renlalio.trident.app.ui.settings.data

import com.renlalio.trident.app.startup.Bootstrapper

/** The settings screens' values, kept in the app's preferences. */
object SettingsDataStore {
    fun setTargetValue(target: Float) = Bootstrapper.sharedPreferences().edit().putFloat("TARGET_VALUE", target).apply()
}
