/*
 * Tracks a retry backoff in seconds in shared process-wide state. nextInterval() advances 60, 120,
 * 240 and so on up to a 24-hour cap, and sets a retry deadline. remainingTimeInterval() reports
 * the time left until that deadline, and reset() starts over.
 */
package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.frameworks.core.AppClock

object LibreViewUploadInterval {
    val INITIAL_INTERVAL: Long = 60L

    private const val RETRY_MAX_INTERVAL: Long = 24L * 60L * 60L
    private const val INCREMENT_FACTOR: Long = 2L

    private var retryTimestamp: Long = 0L
    private var currentInterval: Long = 0L
    private var nextInterval: Long = 0L

    /**
     * Returns the stored next interval, or 60 when none is set yet; the 60-second case also sets a
     * deadline 60 seconds from now.
     */
    fun currentInterval(): Long {
        currentInterval = nextInterval
        if (nextInterval == 0L) {
            currentInterval = INITIAL_INTERVAL
            retryTimestamp = AppClock.currentTimeSeconds() + currentInterval
        }
        return currentInterval
    }

    // Doubles the interval up to RETRY_MAX_INTERVAL and schedules the next retry
    fun nextInterval(): Long {
        val interval = if (currentInterval == 0L) {
            currentInterval()
        } else {
            // Doubles the stored next interval: 61440 becomes 122880, which the cap below lowers
            // to 86400.
            currentInterval() * INCREMENT_FACTOR
        }
        nextInterval = if (interval >= RETRY_MAX_INTERVAL) {
            RETRY_MAX_INTERVAL
        } else {
            interval
        }
        retryTimestamp = AppClock.currentTimeSeconds() + nextInterval
        return nextInterval
    }

    fun remainingTimeInterval(): Long {
        // After the deadline passes, or after reset(), this is negative and is reported as zero.
        val remained = retryTimestamp - AppClock.currentTimeSeconds()
        return if (remained > 0L) {
            remained
        } else {
            0L
        }
    }

    fun reset() {
        retryTimestamp = 0
        currentInterval = 0
        nextInterval = 0
    }
}
