package com.renlalio.trident.app.frameworks.storage.preference

import android.content.SharedPreferences
import com.google.gson.Gson

/** Key-value storage on the app's shared preferences; each value is kept as JSON. */
class Preferences(val sharedPreferences: SharedPreferences, val gson: Gson) {

    /** The stored value, or default when the key holds none. */
    fun <T> read(key: String, clazz: Class<T>, default: T?): T? =
        sharedPreferences.getString(key, null)?.let { gson.fromJson(it, clazz) } ?: default
}

/** Stores value under key; null removes it. */
fun Preferences.set(key: String, value: Any?) {
    sharedPreferences.edit().apply { if (value == null) remove(key) else putString(key, gson.toJson(value)) }.apply()
}
