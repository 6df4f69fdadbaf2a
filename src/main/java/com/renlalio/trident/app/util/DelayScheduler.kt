package com.renlalio.trident.app.util

import android.os.Handler
import android.os.Looper

/** Runs actions later on the main thread. */
object DelayScheduler {
    fun executeAfterDelay(delayMillis: Long, action: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(action, delayMillis)
    }
}
