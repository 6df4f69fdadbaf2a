/*
 * Sets an hourly inexact alarm that broadcasts to PeriodicTaskReceiver, and sets it again whenever
 * this receiver gets a broadcast. Before any member is used, the companion loads the ybwzfcmrim
 * native library and runs its initializer.
 */
package com.renlalio.trident.app.services.notificationReceivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.frameworks.core.AppClock

import ybwzfcmrim.Loader

class CheckAgreementsReceiver : BroadcastReceiver() {
    companion object {
        // Assigned by the native initializer
        private var TAG: String? = null

        /**
         * The library is loaded first because calling the external initializer before that makes
         * the JVM throw UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("ybwzfcmrim")
            Loader.l(-1941388391)
            Loader.l(-1410731948)
            `$ybwzfcmrim$COI`()
        }

        @JvmStatic
        private external fun `$ybwzfcmrim$COI`()

        /** From now on, every hour, PeriodicTaskReceiver runs the periodic tasks. */
        fun startPeriodicTaskAlarmManager(context: Context) {
            // The target is PeriodicTaskReceiver, not this class. Request code 0 with the same
            // Intent means a repeat call replaces the alarm instead of stacking another one.
            val intent = PendingIntent.getBroadcast(
                context, 0, Intent(context, PeriodicTaskReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .setInexactRepeating(AlarmManager.RTC, AppClock.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, intent)
        }
    }

    /** After a restart of the phone the alarm is set again. */
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context is skipped, so no alarm is set for that delivery.
        context?.let { startPeriodicTaskAlarmManager(it) }
    }
}
