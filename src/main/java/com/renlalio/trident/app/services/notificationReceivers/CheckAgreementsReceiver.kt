package com.renlalio.trident.app.services.notificationReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ybwzfcmrim.Loader

class CheckAgreementsReceiver : BroadcastReceiver() {
    companion object {
        // Assigned by the native initializer
        private var TAG: String? = null

        /**
         * Order matters: loadLibrary first so the external methods can link, then Loader.l calls,
         * then the native initializer.
         */
        init {
            System.loadLibrary("ybwzfcmrim")
            Loader.l(-1941388391)
            Loader.l(-1410731948)
            `$ybwzfcmrim$COI`()
        }

        @JvmStatic
        private external fun `$ybwzfcmrim$COI`()

        external fun startPeriodicTaskAlarmManager(context: Context)
    }

    external override fun onReceive(context: Context?, intent: Intent?)
}
