package com.renlalio.trident.app.services.clock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.core.sensor.PatchBootstrapManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ybwzfcmrim.Loader

class BleConnectRetryReceiver : BroadcastReceiver() {
    companion object {
        private var TAG: String? = null

        @JvmStatic
        private external fun `$ybwzfcmrim$COI`()
        /**
         * The native library must load before the Loader calls and the native initializer run.
         */
        init {
            System.loadLibrary("ybwzfcmrim")
            Loader.l(-1925906522)
            Loader.l(-261007462)
            `$ybwzfcmrim$COI`()
        }
    }

    /** Connects again to the stored sensor, off the main thread. */
    override fun onReceive(context: Context, intent: Intent) {
        CoroutineScope(Dispatchers.IO).launch {
            PatchBootstrapManager.isInitialized = false
            PatchBootstrapManager.bootStrap()
        }
    }
}
