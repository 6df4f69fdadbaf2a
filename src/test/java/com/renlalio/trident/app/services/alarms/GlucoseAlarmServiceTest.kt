/*
 * Exercises GlucoseAlarmService and its receivers under Robolectric. A work item carrying a
 * notification code and an event posts or cancels a notification on a per-alarm channel and sounds
 * the tone. The clear, dismiss and tap intents lead back to the app. The tests drive the service
 * by calling its private onHandleWork with the intent it would receive, then poll the shadow
 * NotificationManager because posting happens off the calling thread. Other cases cover the
 * app-stopped watchdog alarms, rebuilding channels on a locale change, and the Do Not Disturb
 * rule.
 */
package com.renlalio.trident.app.services.alarms

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.navigation.fragment.NavHostFragment
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.data.settings.AlarmSettings
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorEndingEvent
import com.renlalio.trident.app.frameworks.core.AppTimer
import com.renlalio.trident.app.glucose.GlucoseRangeType
import com.renlalio.trident.app.glucose.GlucoseSettings
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import com.renlalio.trident.app.glucose.RangeProfile
import com.renlalio.trident.app.services.DndManager
import com.renlalio.trident.app.services.GlucoseAlarmService
import com.renlalio.trident.app.services.notificationEvents.NMFixedLowGlucoseEvent
import com.renlalio.trident.app.services.notificationEvents.NMHighGlucoseEvent
import com.renlalio.trident.app.services.notificationEvents.NMLowGlucoseEvent
import com.renlalio.trident.app.services.notificationEvents.NMNotificationType
import com.renlalio.trident.app.services.notificationEvents.NMSignalLossEvent
import com.renlalio.trident.app.services.notificationReceivers.AppStoppedAlarmReceiver
import com.renlalio.trident.app.services.notificationReceivers.NotificationClearActionReceiver
import com.renlalio.trident.app.services.notificationReceivers.NotificationDismissActionReceiver
import com.renlalio.trident.app.services.notificationService.LocaleChangedReceiver
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.util.ToneResolver
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.freestylelibre3.app.us.R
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.Serializable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GlucoseAlarmServiceTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        // Every expected text below is in mg/dL.
        GlucoseSettings.setGlucoseUnit(GlucoseUnit.MG_PER_DECILITER)
        // ShadowMediaPlayer can prepare only data sources registered with addMediaInfo, so each
        // tone is registered with a duration of 1000 ms.
        for (tone in listOf(R.raw.low_alarm_custom_tone, R.raw.high_alarm_custom_tone, R.raw.signal_loss_alarm_custom_tone, R.raw.sensor_terminated_alarm_custom_tone)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ToneResolver.getToneUri(context, tone)), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        // Every alarm type is configured as enabled, using the custom range profile for its type.
        for (type in GlucoseRangeType.values()) {
            AlarmSettings.configureAlarm(type.value, true, 70.0, 0, RangeProfile.custom.getRangeFor(type), 0.0, 0.0, false)
        }
    }

    /** What the service does with a work item that sendNotificationOnChannel enqueued. */
    private fun handle(code: Int, event: Serializable? = null, service: GlucoseAlarmService = Robolectric.buildService(GlucoseAlarmService::class.java).create().get()) {
        // A new service is built for each call unless one is passed in. The intent carries the
        // code, plus the event inside a Bundle under the key Event.
        val intent = Intent(context, GlucoseAlarmService::class.java)
            .putExtra("notificationCode", code)
            .putExtra("notificationData", Bundle().apply { putSerializable("Event", event) })
        // onHandleWork is not public, so it is opened and invoked by reflection on the calling
        // thread.
        GlucoseAlarmService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }.invoke(service, intent)
    }

    /**
     * Polls up to 50 times at 50 ms, about 2.5 s, and returns null if nothing was posted under the
     * id by then.
     */
    private fun posted(id: Int): Notification? {
        repeat(50) { if (shadowOf(notificationManager).getNotification(id) == null) Thread.sleep(50) }
        return shadowOf(notificationManager).getNotification(id)
    }

    /**
     * The title and text are read from the notification extras, where the builder puts them.
     */
    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    private val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun glucoseAlarmsPostOnTheirChannelsAndCancelByCode() {
        // two work items back to back on one service, both handled before either post runs: each keeps its own id
        val service = Robolectric.buildService(GlucoseAlarmService::class.java).create().get()
        val postsHeld = CountDownLatch(1)
        // GlobalScope.launch runs on Dispatchers.Default, which has as many threads as cores, but
        // at least 2. This many blockers fill it until countDown or 5 s, so work the service
        // launches there waits while both items are handled.
        repeat(Runtime.getRuntime().availableProcessors().coerceAtLeast(2)) { GlobalScope.launch { postsHeld.await(5, TimeUnit.SECONDS) } }
        handle(1020, NMLowGlucoseEvent(NMNotificationType.ALARM_NOTIFY_PRESENT, "65", 2, 0, 1, 1), service)
        handle(1025, NMHighGlucoseEvent(NMNotificationType.ALARM_NOTIFY_PRESENT, "520", 4, 2, 2, 1), service)
        postsHeld.countDown()
        handle(1015, NMFixedLowGlucoseEvent(NMNotificationType.ALARM_NOTIFY_PRESENT, "50", 1, 0, 1, 0))
        handle(1035, NMSignalLossEvent(NMNotificationType.ALARM_NOTIFY_PRESENT, true))

        val low = posted(1020)!!
        assertEquals("Low Glucose Notification Channel ID", low.channelId)
        assertTrue(low.title!!.startsWith("Low glucose alarm"))
        // The value and the trend text come from the event, and the unit comes from setUp.
        assertEquals("65 mg/dL, Glucose falling", low.text)
        val high = posted(1025)!!
        assertEquals("High Glucose Notification Channel ID", high.channelId)
        // A value above the reporting range is shown as HI, with an explanation instead of the
        // number.
        assertEquals("HI (outside the reporting range)", high.text)
        val fixedLow = posted(1015)!!
        assertEquals("Fixed Low Notification Channel ID", fixedLow.channelId)
        assertEquals("50 mg/dL, Glucose falling quickly", fixedLow.text)
        assertEquals("Signal Loss Notification Channel ID", posted(1035)!!.channelId)
        // Exactly four posts: each code keeps its own notification id, so none replaced another.
        assertEquals(4, shadowOf(notificationManager).allNotifications.size)

        // A work item with code 1085 and no event is expected to cancel the low notification only.
        handle(1085)
        assertNull(shadowOf(notificationManager).getNotification(1020))
        assertNotNull(shadowOf(notificationManager).getNotification(1025))
        // removal by the engine
        handle(1025, NMHighGlucoseEvent(NMNotificationType.ALARM_NOTIFY_REMOVE, "520", 4, 2, 2, 1))
        assertNull(shadowOf(notificationManager).getNotification(1025))
    }

    @Test
    fun sensorNoticesPostWithTheirTexts() {
        // The high alarm is posted first, so the end of the test can check that sensor notices did
        // not replace it.
        handle(1025, NMHighGlucoseEvent(NMNotificationType.ALARM_NOTIFY_PRESENT, "260", 3, 0, 2, 1))
        posted(1025)
        // Sensor notices need no event; their fixed titles and texts follow from the code alone.
        handle(1030)
        assertEquals("Sensor ended", posted(1030)!!.title)
        handle(1065)
        assertEquals("Your sensor has stopped working. Apply a new sensor.", posted(1065)!!.text)
        handle(1070)
        assertEquals("Sensor insertion failure", posted(1070)!!.title)
        handle(1060)
        assertEquals("Sensor ready", posted(1060)!!.title)
        // 150 remaining minutes are shown as 2 hours, so the text uses whole hours.
        handle(1075, AMSensorEndingEvent(150))
        assertEquals("Your sensor ends in 2 hours.", posted(1075)!!.text)
        handle(1010)
        val unavailable = posted(1010)!!
        assertEquals("Glucose alarms can't be shown. Open the app to see why.", unavailable.text)
        // a tap opens the app at the notice's destination; a later tap reaches the open app
        val app = Robolectric.buildActivity(TridentMainActivity::class.java, shadowOf(unavailable.contentIntent).savedIntent).setup()
        // The activity was started from the notice's content intent and fully set up; the
        // NavHostFragment's controller shows where that tap led.
        val navController = (app.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.alarms_graph, navController.currentDestination!!.id)
        // newIntent hands the second tap to the running activity, which must navigate to home.
        app.newIntent(shadowOf(posted(1060)!!.contentIntent).savedIntent)
        assertEquals(R.id.homeFragment, navController.currentDestination!!.id)
        // the sensor notices get ids of their own: the high alarm is still there
        assertTrue(shadowOf(notificationManager).getNotification(1025).title!!.startsWith("High glucose alarm"))
    }

    @Test
    fun clearAndDismissStopTheSoundAndCancelTheAlarm() {
        // The alarm stream volume is set to 5 before posting, and the test waits up to 2.5 s for a
        // sound to start.
        context.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
        handle(1020, NMLowGlucoseEvent(NMNotificationType.ALARM_NOTIFY_PRESENT, "65", 3, 0, 1, 1))
        val low = posted(1020)!!
        repeat(50) { if (!Bootstrapper.mediaSoundManager.isAnyPlaying()) Thread.sleep(50) }
        assertTrue(Bootstrapper.mediaSoundManager.isAnyPlaying())
        // swiping it away
        NotificationClearActionReceiver().onReceive(context, shadowOf(low.deleteIntent).savedIntent)
        assertFalse(Bootstrapper.mediaSoundManager.isAnyPlaying())

        handle(1025, NMHighGlucoseEvent(NMNotificationType.ALARM_NOTIFY_PRESENT, "300", 3, 0, 2, 1))
        val high = posted(1025)!!
        repeat(50) { if (!Bootstrapper.mediaSoundManager.isAnyPlaying()) Thread.sleep(50) }
        // The high alarm has a single action, Dismiss. Its intent goes to
        // NotificationDismissActionReceiver, which must stop the sound and cancel the
        // notification.
        assertEquals("Dismiss", high.actions.single().title)
        NotificationDismissActionReceiver().onReceive(context, shadowOf(high.actions.single().actionIntent).savedIntent)
        assertFalse(Bootstrapper.mediaSoundManager.isAnyPlaying())
        assertNull(shadowOf(notificationManager).getNotification(1025))
    }

    @Test
    fun appStoppedWatchdogPostsAndRearmsAndRestartsTheTimer() {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        // Both watchdog alarms exist before the test acts, so they were set when the application
        // started.
        val actions = shadowOf(alarmManager).scheduledAlarms.mapNotNull { it.operation?.let { op -> shadowOf(op).savedIntent.action } }
        assertTrue("com.renlalio.trident.action.APP_NOT_RUNNING" in actions)
        assertTrue("com.renlalio.trident.action.CHECK_SERVICE" in actions)
        // the 1090 post of the force-close notice
        handle(1090)
        assertEquals("The app is not running", posted(1090)!!.title)

        // Cancelling every alarm first makes the next scheduled alarm the one the receiver sets
        // again.
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        AppStoppedAlarmReceiver().onReceive(context, Intent("com.renlalio.trident.action.APP_NOT_RUNNING"))
        val rearmed = shadowOf(alarmManager).peekNextScheduledAlarm()
        assertEquals("com.renlalio.trident.action.APP_NOT_RUNNING", shadowOf(rearmed!!.operation).savedIntent.action)
        // The receiver must also start MobileManagerService, which the test matches by class name.
        assertEquals("com.renlalio.trident.app.services.mobileService.MobileManagerService", shadowOf(context).nextStartedService.component!!.className)

        // With the timer terminated, CHECK_SERVICE must start it again; its thread is found by
        // name among the live threads.
        AppTimer.terminateTimer()
        AppStoppedAlarmReceiver().onReceive(context, Intent("com.renlalio.trident.action.CHECK_SERVICE"))
        val timer = Thread.getAllStackTraces().keys.filter { it.name == AppTimer.NAME_BLE_EVENT_TIMER && it.isAlive }
        assertTrue(timer.isNotEmpty())
    }

    @Test
    fun localeChangeRecreatesTheChannels() {
        // The channel is deleted first so the receiver has to create it again. Creation completes
        // asynchronously, hence the poll.
        notificationManager.deleteNotificationChannel("High Glucose Notification Channel ID")
        assertNull(notificationManager.getNotificationChannel("High Glucose Notification Channel ID"))
        LocaleChangedReceiver().onReceive(context, Intent(Intent.ACTION_LOCALE_CHANGED))
        repeat(50) { if (notificationManager.getNotificationChannel("High Glucose Notification Channel ID") == null) Thread.sleep(50) }
        assertEquals("High glucose alarms", notificationManager.getNotificationChannel("High Glucose Notification Channel ID").name)
    }

    @Test
    fun dndRuleAndAlarmOverrideAreAppliedAndReverted() {
        // Policy access is granted first so that the automatic zen rule can be added.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        DndManager.createZenRule()
        assertEquals(listOf("Glucose alarms"), notificationManager.automaticZenRules.values.map { it.name })
        DndManager.removeZenRule()
        assertTrue(notificationManager.automaticZenRules.isEmpty())

        // a terminated sensor sounds through DND, and the alarm's own setting stands afterwards
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        // With priority-only DND on and TerminationAlarm loaded as 1, the ended-sensor work item
        // must still start a sound.
        AppConfig.loadConfigRuntime("TerminationAlarm", "1")
        handle(1030)
        posted(1030)
        // Work the service posts to the main Looper runs only when the test idles it.
        shadowOf(Looper.getMainLooper()).idle()
        repeat(50) { if (!Bootstrapper.mediaSoundManager.isAnyPlaying()) Thread.sleep(50) }
        assertTrue(Bootstrapper.mediaSoundManager.isAnyPlaying())
        // Sounding through DND for this alarm leaves the signal-loss alarm's own DND override at
        // false.
        assertEquals(false, AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.signalLoss.value)!!.overrideDND)
    }
}
