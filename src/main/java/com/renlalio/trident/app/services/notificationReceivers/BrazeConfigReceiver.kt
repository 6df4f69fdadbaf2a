/*
 * Sets a daily repeating alarm that broadcasts to this receiver, and on each delivery hands the
 * work to DownloadBrazeConfig.scheduleJob, so the receiver only forwards the alarm to a job.
 * Before any member is used, the companion loads the ybwzfcmrim native library and runs its
 * initializer.
 */
package com.renlalio.trident.app.services.notificationReceivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.services.labeling.DownloadBrazeConfig

import ybwzfcmrim.Loader

class BrazeConfigReceiver : BroadcastReceiver() {
    companion object {
        // Assigned by the native initializer
        private var TAG: String? = null

        /**
         * The library is loaded first because calling the external initializer before that makes
         * the JVM throw UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("ybwzfcmrim")
            Loader.l(1885638083)
            Loader.l(-839317288)
            `$ybwzfcmrim$COI`()
        }

        @JvmStatic
        private external fun `$ybwzfcmrim$COI`()

        /** From now on, once a day, this receiver has the Braze config downloaded. */
        fun scheduleBrazeConfigDownload(context: Context) {
            // Request code 0 with the same explicit Intent names one PendingIntent, so calling
            // this again replaces the alarm rather than adding a second one. RTC fires first at
            // the current time and does not wake a sleeping device.
            val intent = PendingIntent.getBroadcast(
                context, 0, Intent(context, BrazeConfigReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .setInexactRepeating(AlarmManager.RTC, AppClock.currentTimeMillis(), AlarmManager.INTERVAL_DAY, intent)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context is ignored.
        context?.let { DownloadBrazeConfig.scheduleJob(it) }
    }
}
