/*
 * Thin wrapper over android.util.Log with one method per level. The lambda overloads call
 * message() every time, so the text is built even when that level is filtered out.
 */
package com.renlalio.trident.app.frameworks.utils

import android.util.Log

/** The app's log, on Android's. */
object Logger {
    /**
     * Used only by the single-argument error overload; every other method takes its tag from the
     * caller.
     */
    private const val TAG = "Trident"

    @JvmStatic
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String?, exception: Exception) {
        Log.e(tag, message, exception)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun debug(tag: String, message: () -> String) {
        Log.d(tag, message())
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    /** Diagnostic records of the sensor stack. */
    @JvmStatic
    fun diagnoseLog(tag: String, message: String) {
        // Written at verbose level, the lowest Android log level.
        Log.v(tag, message)
    }

    @JvmStatic
    fun info(tag: String, message: () -> String) {
        Log.i(tag, message())
    }

    @JvmStatic
    fun error(message: () -> String) {
        Log.e(TAG, message())
    }
}
