/*
 * Checks the shared EventBus singleton. Receivers are registered by name per event class, with a
 * flag for UI-thread delivery, and events reach receivers of their own class and of its
 * superclasses. Unregistering by event or by name stops delivery. UI-thread delivery goes through
 * the main Looper, which Robolectric runs only when the test idles it, so the waits idle it while
 * polling. The tests use different receiver names because the singleton keeps its state between
 * tests.
 */
package com.renlalio.trident.app.frameworks.eventbus

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EventBusTest {

    /**
     * LoudPing subclasses Ping so that delivery to a superclass receiver can be tested.
     */
    open class Ping(val n: Int)
    class LoudPing(n: Int) : Ping(n)

    /**
     * Polls every 10 ms for up to 5 s, idling the main Looper on each pass so that events posted
     * there run. On timeout it returns without failing, and the assertions that follow report the
     * failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (!condition() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun registeredReceiverGetsEventsOnTheUiThreadUntilUnregistered() {
        val bus = EventBus.getInstance()
        val got = CopyOnWriteArrayList<Int>()
        val threads = CopyOnWriteArrayList<Thread>()
        bus.registerEvent("screen", Ping::class.java, true) { event -> got += (event as Ping).n; threads += Thread.currentThread() }
        assertTrue(bus.isReceiverRegistered("screen"))
        assertTrue(bus.isReceiverEventRegistered("screen", Ping::class.java))
        waitFor { bus.eventBus.hasObservers(Ping(0)) } // the subscription is made on a background thread

        bus.sendEvent(Ping(1))
        bus.sendEvent(LoudPing(2)) // reaches receivers of its superclass too
        waitFor { got.size == 2 }
        assertEquals(listOf(1, 2), got)
        // With the UI flag true, every callback ran on the main Looper's thread.
        assertTrue(threads.all { it == Looper.getMainLooper().thread })

        bus.unRegisterEvent("screen", Ping::class.java)
        assertFalse(bus.isReceiverRegistered("screen"))
        // After unregistering, the main Looper is idled twice around a short sleep, so any late
        // delivery would have run and shown up in the list.
        bus.sendEvent(Ping(3))
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 2), got)
    }

    @Test
    fun backgroundReceiverRunsOffTheUiThreadAndUnregisterReceiverDropsAll() {
        val bus = EventBus.getInstance()
        val threads = CopyOnWriteArrayList<Thread>()
        // Two registrations under one name. The false flag keeps delivery off the UI thread.
        bus.registerEvent("worker", Ping::class.java, false) { threads += Thread.currentThread() }
        bus.registerEvent("worker", LoudPing::class.java, false) { }
        waitFor { bus.eventBus.hasObservers(Ping(0)) }
        bus.sendEvent(Ping(1))
        waitFor { threads.isNotEmpty() }
        assertTrue(threads.single() != Looper.getMainLooper().thread)

        // Dropping the name removes both of its event registrations at once.
        bus.unRegisterReceiver("worker")
        assertFalse(bus.isReceiverEventRegistered("worker", LoudPing::class.java))
        assertFalse(bus.isReceiverRegistered("worker"))
    }
}
