package com.renlalio.trident.app.features.main.settings.flags

import com.renlalio.trident.app.startup.Bootstrapper

/** Whether the optional features are on, kept in the app's preferences. */
object FeatureFlags {

    fun setEnabled(enabled: Boolean) {
        Bootstrapper.sharedPreferences().edit().putBoolean("FEATURE_FLAGS_ENABLED", enabled).apply()
    }
}
