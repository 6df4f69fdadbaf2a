package com.renlalio.trident.app.services.clock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ybwzfcmrim.Loader

class BleConnectRetryReceiver : BroadcastReceiver() {
    companion object {
        private var TAG: String? = null

        @JvmStatic
        private external fun `$ybwzfcmrim$COI`()
        /**
         * The native library must load before the Loader calls and the native initializer run.
         * onReceive is also implemented natively.
         */
        init {
            System.loadLibrary("ybwzfcmrim")
            Loader.l(-1925906522)
            Loader.l(-261007462)
            `$ybwzfcmrim$COI`()
        }
    }

    external override fun onReceive(context: Context, intent: Intent)
}
