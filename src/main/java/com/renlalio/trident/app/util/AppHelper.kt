package com.renlalio.trident.app.util

import android.content.SharedPreferences
import com.renlalio.trident.app.startup.Bootstrapper

/** Reads the app's shared preferences. */
class AppHelper private constructor(private val preferences: SharedPreferences) {

    class Builder {
        fun build() = AppHelper(Bootstrapper.sharedPreferences())
    }

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)
}
