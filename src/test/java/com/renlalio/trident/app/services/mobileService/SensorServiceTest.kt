/*
 * Exercises the mobile manager service's sensor lifecycle under Robolectric. It covers the
 * start-up bootstrap of a sensor stored in preferences, foreground mode with its notification and
 * wake lock, activation of virtual devices, and reconnection triggered by the BLE retry broadcast.
 * Tests seed the ACTIVE_SENSOR preference and put a device with the same serial in range through
 * SensorDevices. They then wait for the activation event, which setUp subscribes to on the event
 * bus and collects. The bootstrap flag is reset first, so that creating the service runs the
 * bootstrap again.
 */
package com.renlalio.trident.app.services.mobileService

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.sensor.PatchBootstrapManager
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DeviceActivatedEvent
import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.services.clock.BleConnectRetryReceiver
import com.renlalio.trident.app.startup.Bootstrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import stubs.SensorDevices
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SensorServiceTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The list is copy-on-write so the bus listener can add events while the test thread polls
     * them.
     */
    private val activated = CopyOnWriteArrayList<MSLibre3DeviceActivatedEvent>()

    @Before
    fun setUp() {
        // Cleared so that creating the service runs the patch bootstrap. The retry test sets it to
        // true to model a bootstrap that has already run.
        PatchBootstrapManager.isInitialized = false
        EventBus.getInstance().registerEvent("SensorServiceTest", MSLibre3DeviceActivatedEvent::class.java, false) {
            activated += it as MSLibre3DeviceActivatedEvent
        }
    }

    private fun storeSensor(uid: String) {
        // The entity was activated 20 minutes ago with a 20160-minute wear time and a 60-minute
        // warmup. That is what yields 40 minutes left in the bootstrap result.
        Bootstrapper.serviceProvider.storageService.preferences.set(
            "ACTIVE_SENSOR",
            SensorEntity(3, uid, "0M000AB12C", "AQIDBA==", Date(System.currentTimeMillis() - 20 * 60_000L), 20160, 60),
        )
        // The device in range carries the stored entity's serial, which the activation event is
        // then checked against.
        SensorDevices.putInRange(uid, SensorDevices.Sensor("0M000AB12C", Date(), 20160))
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 s at most. It returns without failing, so the
     * assertion after it is what reports a timeout.
     */
    private fun waitFor(condition: () -> Boolean) = repeat(50) { if (!condition()) Thread.sleep(100) }

    @Test
    fun startedServiceReconnectsTheStoredSensorAndLogsTheStack() {
        storeSensor("sensor-1")
        Robolectric.buildService(MobileManagerService::class.java).create()
        // Idling the main looper runs the work that onCreate posted.
        shadowOf(Looper.getMainLooper()).idle()

        // warmup of 60 min, 20 min gone
        assertEquals(PatchBootstrapManager.STARTUP_STATE_PATCH_WARMUP, MobileManagerService.bootstrapResult.first)
        assertEquals(40, MobileManagerService.bootstrapResult.second)
        waitFor { activated.isNotEmpty() }
        assertEquals("0M000AB12C", activated.single().serialNumber)
        assertTrue(Bootstrapper.sharedPreferences().getLong("SENSOR_ACTIVATED_AT", 0) > 0)
        // The bootstrap asks the app to start the service with this foreground action, which the
        // next test sends directly.
        assertEquals("com.renlalio.trident.action.START_FOREGROUND", shadowOf(context as android.app.Application).nextStartedService.action)
        // the sensor stack's logs reach the app's log at their level
        waitFor { ShadowLog.getLogsForTag("ServiceAdaptor").any { it.type == Log.INFO && "0M000AB12C" in it.msg } }
        // The exact connect line is checked only after the wait, since the stack's logs may be
        // written off the test thread.
        assertTrue(ShadowLog.getLogsForTag("ServiceAdaptor").any { it.type == Log.INFO && it.msg == "connected to 0M000AB12C" })

        // no stored sensor: nothing connects
        PatchBootstrapManager.isInitialized = false
        Bootstrapper.serviceProvider.storageService.preferences.set("ACTIVE_SENSOR", null)
        Robolectric.buildService(MobileManagerService::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PatchBootstrapManager.STARTUP_STATE_NO_PATCH, MobileManagerService.bootstrapResult.first)
        // Still only the activation from the first run, with none added for the empty preference.
        assertEquals(1, activated.size)
    }

    @Test
    fun foregroundShowsTheSensorNotificationAndHoldsAWakeLockUntilStopped() {
        val controller = Robolectric.buildService(MobileManagerService::class.java).create()
        // A start command with this action makes the service go foreground with the sensor
        // notification.
        controller.withIntent(Intent("com.renlalio.trident.action.START_FOREGROUND")).startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Sensor connected", notification.extras.getString("android.title"))
        assertEquals("Sensor Notification Channel ID", notification.channelId)
        // The notification's content intent opens the main activity.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(TridentMainActivity::class.java.name, opens.component!!.className)
        // The wake lock taken on going foreground is released by the stop action, which also makes
        // the service stop itself.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        controller.withIntent(Intent("com.renlalio.trident.STOP_FOREGROUND")).startCommand(0, 2)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun virtualDeviceIsActivatedAndConnected() {
        val service = Robolectric.buildService(MobileManagerService::class.java).create().get()
        // The serial is derived from the given id as V plus its first nine characters:
        // "00112233445566" gives "V001122334".
        val (device, response) = service.startVirtualDevice("00112233445566")
        assertEquals("V001122334", device!!.serialNumber)
        assertEquals(20160, response!!.getWearDuration())

        val (fast, fastResponse) = service.startVirtualDeviceWithTimeAcceleration("99887766554433", 60.0)
        assertNotNull(fast)
        // With time sped up 60-fold, the 20160-minute wear time shrinks to 20160 / 60 = 336
        // minutes.
        assertEquals(336, fastResponse!!.getWearDuration())
        assertEquals(fastResponse.getActivationTime().time, Bootstrapper.sharedPreferences().getLong("SENSOR_ACTIVATED_AT", 0))
        // The end time is stored as the activation time plus 336 minutes in milliseconds.
        assertEquals(
            fastResponse.getActivationTime().time + 336 * 60_000L,
            Bootstrapper.serviceProvider.storageService.preferences.read("SENSOR_ENDING_AT", Long::class.javaObjectType, null),
        )
        // a failed activation reports no response instead of failing
        assertNull(service.startVirtualDeviceWithTimeAcceleration("5544", 0.0).second)
    }

    @Test
    fun bleRetryReconnectsTheStoredSensor() {
        storeSensor("sensor-2")
        // the start-up bootstrap has run already
        PatchBootstrapManager.isInitialized = true

        // An empty intent is enough: the receiver reconnects whatever sensor is stored.
        BleConnectRetryReceiver().onReceive(context, Intent())
        waitFor { activated.isNotEmpty() }
        assertEquals("0M000AB12C", activated.single().serialNumber)
    }
}
