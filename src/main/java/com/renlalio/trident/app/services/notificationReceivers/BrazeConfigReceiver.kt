package com.renlalio.trident.app.services.notificationReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ybwzfcmrim.Loader

class BrazeConfigReceiver : BroadcastReceiver() {
    companion object {
        // Assigned by the native initializer
        private var TAG: String? = null

        /**
         * The library must load before any Loader.l call or native method here runs; the native
         * initializer is called last.
         */
        init {
            System.loadLibrary("ybwzfcmrim")
            Loader.l(1885638083)
            Loader.l(-839317288)
            `$ybwzfcmrim$COI`()
        }

        @JvmStatic
        private external fun `$ybwzfcmrim$COI`()

        external fun scheduleBrazeConfigDownload(context: Context)
    }

    external override fun onReceive(context: Context?, intent: Intent?)
}
