package com.renlalio.trident.app.util

import com.renlalio.trident.app.frameworks.core.AppClock
import java.util.concurrent.TimeUnit

object TimeUtils {

    /** Whole minutes since the given time in milliseconds. */
    fun elapsedSince(timeMillis: Long): Long = TimeUnit.MILLISECONDS.toMinutes(AppClock.currentTimeMillis() - timeMillis)
}
