/*
 * Refreshes agreements through AgreementsManager whenever this receiver gets a broadcast.
 */
package com.renlalio.trident.app.services.notificationReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.agreements.data.AgreementsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * BroadCastReceiver which is called to receive any periodic tasks
 */
open class PeriodicTaskReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // onReceive returns at once; the refresh runs later on the IO dispatcher in a new scope
        // that nothing keeps or cancels.
        CoroutineScope(Dispatchers.IO).launch {
            AgreementsManager.refreshAgreementsIfNeeded()
        }
    }
}
