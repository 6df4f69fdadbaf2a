/*
 * Forwards skip-completed notifications from the app event bus to a Libre 3 sensor object.
 * subscribeEvents starts a coroutine that registers for MSLibre3SkipCompletedEvent and collects
 * what the bus returns. Each item is logged, turned into a realtime reading event by the sensor,
 * and passed back to the same sensor to send.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3

import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.mobileservices.MSLog
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SkipCompletedEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Libre3BLESensorHelper {
    internal val TAG = this::class.java.simpleName

    /**
     * Subscribes to MSLibre3SkipCompletedEvent on the event bus. For every such event
     * received, the sensor builds an MSLibre3RealtimeReadingEvent from it and sends it.
     */
    fun subscribeEvents(receiverId: String, pLibre3BLESensor: libre3BLESensor) {
        // Each call builds its own scope on the default dispatcher, so the subscription is not
        // tied to any caller's lifecycle.
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            // The launched coroutine is passed as the registrator, and collect suspends it for as
            // long as the bus keeps delivering.
            EventBus.registerEvent(
                receiverId,
                MSLibre3SkipCompletedEvent::class.java.simpleName,
                scope.toString(),
                eventsRegistrator = this
            )
                .collect{ callback ->
                    val msLibre3SkipCompletedEvent = callback as MSLibre3SkipCompletedEvent
                    MSLog.g(TAG, "subscribeMSSkipCompletedEvent " +
                            "MSLibre3SkipCompletedEvent, lc " +
                            "${msLibre3SkipCompletedEvent.lifeCount} date " +
                            "${msLibre3SkipCompletedEvent.localTime } " +
                            "${msLibre3SkipCompletedEvent.localTime.time} \nsendEvent(" +
                            "eventName = MSLibre3RealtimeReadingEvent")
                    // Within collect, each reading is built and sent before the next skip event is
                    // handled; a non-matching callback would fail the cast above.
                    pLibre3BLESensor.sendLibre3Event(
                        pLibre3BLESensor.getMSLibre3RealtimeReadingEvent(
                            msLibre3SkipCompletedEvent))
                }
        }
    }
}
