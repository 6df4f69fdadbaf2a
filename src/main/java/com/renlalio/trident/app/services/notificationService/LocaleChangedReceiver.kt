/*
 * On each broadcast it receives, rebuilds both the non-DND and DND notification channels through
 * Bootstrapper's notifications manager on a background coroutine.
 */
package com.renlalio.trident.app.services.notificationService

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.startup.Bootstrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal open class LocaleChangedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Recreate the notification channels once initialization has finished
        CoroutineScope(Dispatchers.IO).launch {
            // join suspends until startup initialization completes and returns at once if it
            // already has, so notificationsManager is used only afterwards.
            Bootstrapper.initializationJob.join()
            with(Bootstrapper.notificationsManager) {
                createNonDndNotificationChannels(true)
                createDndNotificationChannels(true)
            }
        }
    }

}
