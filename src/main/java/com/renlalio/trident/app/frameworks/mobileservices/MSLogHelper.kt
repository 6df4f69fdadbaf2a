/*
 * Forwards MSLogEntry events from the event bus to a service callback, collecting in a new
 * IO-dispatched scope created for each subscribeEvents call.
 */
package com.renlalio.trident.app.frameworks.mobileservices

import com.renlalio.trident.app.frameworks.eventbus.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object MSLogHelper {
    fun subscribeEvents(callback: iServiceAdaptorCallback) {
        // Each call builds its own scope, and its string form is passed to registerEvent together
        // with the launched coroutine.
        val coroutineScope = CoroutineScope(Dispatchers.IO)
        coroutineScope.launch {
            val flow =
                EventBus.registerEvent(
                    "MSLog",
                    MSLogEntry::class.java.simpleName,
                    coroutineScope.toString(),
                    this
                )
            // Other event types fall through the when and are ignored; each entry's type, date,
            // class name and message go to onLog.
            flow.collect { any ->
                when (any) {
                    is MSLogEntry -> {
                        callback.onLog(
                            any.type,
                            any.date,
                            any.className,
                            any.message
                        )
                    }
                }
            }
        }
    }
}
