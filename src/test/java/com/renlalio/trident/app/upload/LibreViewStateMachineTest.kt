/*
 * Tests of the app-wide upload state machine held by LibreViewManager. It is driven by EventBus
 * events, with a LocalServer as the upload endpoint. Setup points UploadUrl at the server, sends a
 * network-lost event, and swaps in a delegate that records each new state and then forwards it to
 * LibreViewManager. tearDown resets the machine and restores the delegate, because the machine
 * outlives each test. The last test checks UploadRecord's Gson mapping on its own.
 */
package com.renlalio.trident.app.upload

import android.content.ContentValues
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.glucose.ConfigScope
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.upload.libreView.LVTriggerUploadEvent
import com.renlalio.trident.app.upload.libreView.LibreViewStateMachine
import com.renlalio.trident.app.upload.libreView.LibreViewStateMachineDelegate
import com.renlalio.trident.app.upload.libreView.LibreViewUploadInterval
import com.renlalio.trident.app.upload.libreView.LibreViewUploadState
import com.renlalio.trident.app.upload.libreView.LibreViewUploadState.Idle
import com.renlalio.trident.app.upload.libreView.LibreViewUploadState.Pending
import com.renlalio.trident.app.upload.libreView.LibreViewUploadState.Retry
import com.renlalio.trident.app.upload.libreView.LibreViewUploadState.Uploading
import com.renlalio.trident.app.upload.libreView.NRNetworkAvailableEvent
import com.renlalio.trident.app.upload.libreView.NRNetworkLostEvent
import com.renlalio.trident.app.upload.model.UploadRecord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LocalServer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LibreViewStateMachineTest {

    /**
     * A shared instance, not rebuilt per test; tearDown puts it back in its starting state.
     */
    private val machine = LibreViewManager.libreViewStateMachine
    /**
     * The delegate is called from other threads while the test reads the list, hence a
     * copy-on-write list.
     */
    private val states = CopyOnWriteArrayList<LibreViewUploadState>()
    /**
     * Started when the test instance is built and shut down in tearDown.
     */
    private val server = LocalServer()

    /**
     * Polls for up to 10 seconds, idling the main looper every 10 ms. On timeout it fails, with
     * the recorded states in the message.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; states $states" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun network(up: Boolean) {
        EventBus.getInstance().sendEvent(if (up) NRNetworkAvailableEvent() else NRNetworkLostEvent())
        Thread.sleep(500) // network events are handled on the bus's own thread
    }

    /**
     * A null glucose is stored as SQL NULL.
     */
    private fun storeReading(timestamp: Long, glucose: Double?) {
        Bootstrapper.database.writableDatabase.insert("upload_records", null, ContentValues().apply {
            put("timestamp", timestamp)
            put("glucose", glucose)
        })
    }

    @Before
    fun setUp() {
        AppConfigDao.setConfig("UploadUrl", 0, server.url("/upload"), ConfigScope.RUNTIME)
        // Each test starts offline, so a trigger reaches only Pending until a test brings the
        // network up.
        network(up = false)
        machine.delegate = object : LibreViewStateMachineDelegate {
            override fun stateMachine(machine: LibreViewStateMachine, oldState: LibreViewUploadState, newState: LibreViewUploadState) {
                // Records the state first, then forwards it, so the app's own handling of each
                // change still runs.
                states += newState
                LibreViewManager.stateMachine(machine, oldState, newState)
            }
        }
    }

    @After
    fun tearDown() {
        machine.resetStateMachine()
        machine.delegate = LibreViewManager
        server.close()
    }

    @Test
    fun pendingReadingsAreUploadedOnceTheNetworkIsUp() {
        storeReading(1_000, 105.0)
        storeReading(2_000, null)
        EventBus.getInstance().sendEvent(LVTriggerUploadEvent())
        // Offline, the trigger only moves the machine to Pending.
        waitFor("pending") { states == listOf(Pending) }

        network(up = true)
        waitFor("back to idle") { states.lastOrNull() == Idle }
        // Coming online moves it through Uploading back to Idle, with no other state in between.
        assertEquals(listOf(Pending, Uploading, Idle), states)
        // Exactly one upload, holding both rows in timestamp order; the null glucose arrives as
        // null.
        assertEquals(listOf(listOf(1_000L to 105.0, 2_000L to null)), server.uploads)
        assertEquals(0, LibreViewManager.numberOfRemainingUploads(machine))
    }

    @Test
    fun serverErrorsRetryWithDoublingBackOffWhileTheNetworkIsUp() {
        network(up = true)
        // The server now answers 503 to every request.
        server.available = false
        storeReading(1_000, 99.0)
        EventBus.getInstance().sendEvent(LVTriggerUploadEvent())
        waitFor("retry") { states.lastOrNull() == Retry }
        // Already online, the trigger goes straight to Uploading with no Pending, and the 503
        // leads to Retry.
        assertEquals(listOf(Uploading, Retry), states)
        // The first wait is about 60; the range allows for the seconds already elapsed.
        assertTrue(LibreViewUploadInterval.remainingTimeInterval() in 58..60)

        machine.OnTimeout(0) // the retry timer falls due
        waitFor("second retry") { states.size == 4 }
        assertEquals(listOf(Uploading, Retry, Uploading, Retry), states)
        // The second wait is about 120, double the first.
        assertTrue(LibreViewUploadInterval.remainingTimeInterval() in 118..120)

        network(up = false) // the timer falling due with no network uploads nothing
        machine.OnTimeout(0)
        Thread.sleep(300)
        // No new state appears while offline, even though the retry timer fell due.
        assertEquals(4, states.size)

        server.available = true
        // Restoring the network alone, with no timer and no trigger, starts the upload.
        network(up = true)
        waitFor("uploaded") { states.lastOrNull() == Idle }
        // The reading arrives exactly once, because the 503 answers never reached the upload
        // handler.
        assertEquals(listOf(listOf(1_000L to 99.0)), server.uploads)
    }

    @Test
    fun resetClearsTheRetryState() {
        network(up = true)
        server.available = false
        storeReading(1_000, 99.0)
        EventBus.getInstance().sendEvent(LVTriggerUploadEvent())
        waitFor("retry") { states.lastOrNull() == Retry }

        machine.resetStateMachine()
        // The reset reports Idle through the delegate before it returns, so no wait is needed.
        assertEquals(Idle, states.last())
        assertEquals(0L, LibreViewUploadInterval.remainingTimeInterval())
    }

    @Test
    fun uploadModelWritesMissingGlucoseAsNullAndReadsNegativesAsNull() {
        val gson = Gson()
        // A null glucose is written as JSON null.
        assertEquals("""{"timestamp":1,"glucose":null}""", gson.toJson(UploadRecord(1, null)))
        // -1.0 is also written as null, while -2.0 on the next line is kept.
        assertEquals("""{"timestamp":1,"glucose":null}""", gson.toJson(UploadRecord(1, -1.0)))
        assertEquals("""{"timestamp":1,"glucose":-2.0}""", gson.toJson(UploadRecord(1, -2.0)))
        // On reading, a negative value becomes null, but zero is kept as 0.0.
        assertNull(gson.fromJson("""{"timestamp":1,"glucose":-5}""", UploadRecord::class.java).glucose)
        assertEquals(0.0, gson.fromJson("""{"timestamp":1,"glucose":0}""", UploadRecord::class.java).glucose!!, 0.0)
        // A non-numeric glucose makes Gson throw JsonSyntaxException.
        assertTrue(runCatching { gson.fromJson("""{"timestamp":1,"glucose":"high"}""", UploadRecord::class.java) }
            .exceptionOrNull() is JsonSyntaxException)
    }
}
