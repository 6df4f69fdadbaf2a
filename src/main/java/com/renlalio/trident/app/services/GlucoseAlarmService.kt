/*
 * Turns queued work items, each a numeric code plus an optional bundle, into posted or cancelled
 * notifications. Callers enqueue through sendNotificationOnChannel. onHandleWork then maps the
 * code to a NotificationData, or cancels existing notifications and yields null. Any non-null
 * result is posted by NotificationPostHelper inside a coroutine. Alarm branches read an
 * AlarmConfig and may force its overrideDND flag before shouldPlayAlarmSound picks a tone; they
 * keep the earlier value in originalDndValue, and revertConfigDNDOverrides writes it back after
 * the post. mNotificationId and originalDndValue are instance state written by the branch and
 * copied before the coroutine starts.
 */
package com.renlalio.trident.app.services

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.JobIntentService
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.model.glucose.reading.RangeStatus
import com.renlalio.trident.app.frameworks.alarms.events.AMSensorEndingEvent
import com.renlalio.trident.app.glucose.GlucoseRangeType
import com.renlalio.trident.app.glucose.GlucoseSettings
import com.renlalio.trident.app.services.notificationEvents.NMFixedLowGlucoseEvent
import com.renlalio.trident.app.services.notificationEvents.NMHighGlucoseEvent
import com.renlalio.trident.app.services.notificationEvents.NMLowGlucoseEvent
import com.renlalio.trident.app.services.notificationEvents.NMNotificationType
import com.renlalio.trident.app.services.notificationEvents.NMSignalLossEvent
import com.renlalio.trident.app.services.notificationEvents.NMUserReminderEvent
import com.renlalio.trident.app.services.notificationEvents.NMUserTimerEvent
import com.renlalio.trident.app.services.notificationReceivers.NotificationDismissActionReceiver
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType
import com.renlalio.trident.app.util.AlarmStateManager
import com.renlalio.trident.app.util.ToneResolver
import com.renlalio.trident.app.util.SensorTimeFormatter
import com.renlalio.trident.app.views.charts.GlucoseChartFormatter
import com.freestylelibre3.app.us.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * As a JobIntentService, onHandleWork runs on a background thread once per enqueued intent, one
 * intent after another. The instance fields below therefore carry state from one work item into
 * the next while this service instance lives.
 */
class GlucoseAlarmService : JobIntentService() {

    /**
     * The termination-alarm setting value treated as NORMAL. Both the 1030 posting branch and the
     * 1030 revert compare against it, and both map a missing or non-numeric setting to it first.
     */
    private var TERMINATION_ALARM_NORMAL = 0
    /**
     * Holds the overrideDND value a branch replaced when it forced the flag. onHandleWork copies
     * it before launching the post, and revertConfigDNDOverrides writes that copy back and then
     * clears this field.
     */
    private var originalDndValue: Boolean? = null

    /**
     * The default is 1000. Each posting branch sets its own id before building its data, and the
     * helper and the DND revert both take it as that branch left it.
     */
    private var mNotificationId = 1000
    /**
     * Both managers are read from Bootstrapper when the service object is constructed, so
     * Bootstrapper must be set up before the system creates this service. The same instances are
     * passed on to NotificationPostHelper.
     */
    private val notificationManager: NotificationManager = Bootstrapper.notificationManager
    private val mediaSoundManager: MediaSoundManager = Bootstrapper.mediaSoundManager

    companion object {

        /**
         * These extra keys are shared by sendNotificationOnChannel, which writes them, and
         * onHandleWork, which reads them. If only one side changes, the code reads back as 0 and
         * the bundle as null.
         */
        private const val ALARM_NOTIFICATION_CODE = "notificationCode"
        private const val ALARM_NOTIFICATION_DATA = "notificationData"

        /**
         * Both flags are read from AppConfigSettings on first use and then kept for the life of
         * the process. A later change to either setting is not seen by this service until the
         * process restarts.
         */
        private val maskedMode: Boolean by lazy { AppConfigSettings.maskedMode }
        /**
         * Only a value equal to true turns auto dismiss on.
         */
        private val autoDismissAlarm: Boolean by lazy { AppConfigSettings.autoDismissAlarm == true }

        /**
         * Entry point for other components: it wraps the code and the optional bundle in an intent
         * and enqueues it. Synchronized serializes concurrent callers. Every call uses job id
         * 1005, since JobIntentService expects one id per service class, so all work for this
         * service shares one queue.
         */
        @Synchronized
        fun sendNotificationOnChannel(context: Context, resultCode: Int, resultData: Bundle?) {
            val intent = Intent(context, GlucoseAlarmService::class.java)
            intent.putExtra(ALARM_NOTIFICATION_CODE, resultCode)
            intent.putExtra(ALARM_NOTIFICATION_DATA, resultData)
            JobIntentService.enqueueWork(context, GlucoseAlarmService::class.java, 1005, intent)
        }
    }

    /**
     * Holds everything onHandleWork decides for one post: the channel, an optional tone, title and
     * text, small icon resource, whether the user may dismiss it, and an optional navigation
     * destination id. soundUri is null when the branch has no tone or shouldPlayAlarmSound said
     * no. All fields go unchanged to NotificationPostHelper.sendOnChannel.
     */
    class NotificationData(
        val channelId: String,
        val soundUri: Uri?,
        val title: String,
        val message: String,
        val drawable: Int,
        val dismissable: Boolean,
        val destinationId: Int?,
    )

    /**
     * Built once per service instance from two code points. It is appended to the titles of the
     * 1010, 1035, 1015, 1020 and 1025 posts.
     */
    private val warningSignEmoji: String by lazy {
        String(Character.toChars(0x26A0)) + String(Character.toChars(0xFE0F))
    }

    /**
     * Builds an android.resource URI from this app's package name and a fixed numeric resource id
     * rather than an R constant.
     */
    private fun getSilenceNotificationSound(): Uri =
        Uri.parse("android.resource://" + this.packageName + "/2131886580")

    /**
     * Stands in for a user dismissing the alarm while masked mode hides it. It builds the extras
     * the dismiss receiver reads (notification type, channel id and the current mNotificationId)
     * and calls the receiver's onReceive directly, with no broadcast. Callers must set
     * mNotificationId first, as the masked branches of 1015, 1020 and 1025 do.
     */
    private fun notificationDismiss(
        channelID: String,
        glucoseNotificationType: GlucoseNotificationType
    ) {
        // The masked branches only reach here with maskedMode already true, so autoDismissAlarm
        // decides whether anything happens. When it is off, the alarm is neither posted nor
        // dismissed.
        if (
            autoDismissAlarm &&
            maskedMode
        ) {
            Intent().also { intent ->
                intent.putExtra(
                    "com.freestylelibre3.app.us.extras.NOTIFICATION_TYPE",
                    glucoseNotificationType.serializedValue,
                )
                intent.putExtra(
                    "Alarm_Channel_Id",
                    channelID,
                )
                intent.putExtra(
                    "com.freestylelibre3.app.us.extras.NOTIFICATION_ID",
                    mNotificationId,
                )
                // A fresh receiver instance handles this one intent synchronously, so the
                // dismissal finishes before onHandleWork returns.
                NotificationDismissActionReceiver().onReceive(applicationContext, intent)
            }
        }
    }

    /**
     * Undoes the overrideDND forcing after the post has been sent. The id and saved value arrive
     * as arguments rather than being read from the fields, because the fields may already belong
     * to a later work item. Each restore condition is checked again here, not remembered from the
     * forcing step. When no condition holds now, nothing is written and originalDndValue is left
     * as it is.
     */
    private fun revertConfigDNDOverrides(alarmConfig: AlarmConfig?, terminationAlarm: Int?, notificationId: Int, savedDndValue: Boolean?) {
        when (notificationId) {

            1065, 1070 -> {
                if (AlarmStateManager.isDndActive()) {
                    // With a null config, the ?. skips the write. The saved value may itself be
                    // null when the config's flag was null.
                    alarmConfig?.overrideDND = savedDndValue
                    originalDndValue = null
                } else if (alarmConfig?.enabled == false) {
                    // Here alarmConfig is smart-cast to non-null, because enabled == false can
                    // only hold for a non-null config.
                    alarmConfig.overrideDND = savedDndValue
                    originalDndValue = null
                }
            }

            // Worked case: with terminationAlarm 2, the 1030 branch forced overrideDND to true;
            // here 2 != 0, so the saved value is restored. With terminationAlarm 0 and an enabled
            // alarm, nothing was forced and nothing is written.
            1030 -> {
                // Revert unless this was a NORMAL termination alarm whose alarm is enabled
                when {
                    // A null terminationAlarm counts as NORMAL, as in the 1030 branch.
                    (terminationAlarm ?: TERMINATION_ALARM_NORMAL) != TERMINATION_ALARM_NORMAL -> {
                        alarmConfig?.overrideDND = savedDndValue
                        originalDndValue = null
                    }
                    // Reached only for a NORMAL or missing termination setting. The config is
                    // restored only if the alarm is still disabled now, which mirrors the second
                    // case in the forcing branch.
                    alarmConfig?.enabled == false -> {
                        alarmConfig.overrideDND = savedDndValue
                        originalDndValue = null
                    }
                }
            }

            else -> {
                // The other posting branches do not force overrideDND, so only the field is
                // cleared here.
                originalDndValue = null
            }
        }
    }

    /**
     * Decides whether an alarm post gets a tone. The checks run in order: a config whose alarmType
     * is fixedLowGlucose plays; a config whose overrideDND is true plays; otherwise it plays only
     * when device DND is off and the alarm is not muted. Branches 1030, 1065 and 1070 force
     * overrideDND before calling this, so the forced value decides their sound. Example:
     * overrideDND false, DND on, not muted gives false and a null soundUri.
     */
    private fun shouldPlayAlarmSound(alarmConfig: AlarmConfig?): Boolean {
        // Fixed low glucose should always be audible regardless of DND
        if (alarmConfig?.alarmType == GlucoseRangeType.fixedLowGlucose.value) return true
        // A null config or a null overrideDND is not true, so either falls through to the device
        // checks.
        if (alarmConfig?.overrideDND == true) return true
        val deviceDndOn = mediaSoundManager.isDeviceDndOn
        val alarmMuted = AlarmStateManager.isAlarmMuted()
        return !deviceDndOn && !alarmMuted
    }

    /**
     * Reads the code and bundle and resolves the shared settings. One when then maps the code to a
     * NotificationData, and any non-null result goes to a coroutine that posts it and reverts DND
     * overrides. Codes not listed, including the default 0, produce null and do nothing. Branches
     * that return early skip both the post and the revert.
     */
    override fun onHandleWork(intent: Intent) {

        // Defaults to 0 when the extra is missing, which falls to the else branch.
        val notificationCode = intent.getIntExtra(ALARM_NOTIFICATION_CODE, 0)
        val data = intent.getBundleExtra(ALARM_NOTIFICATION_DATA)
        // Resolved for every work item, although only the fixed-low, low and high branches append
        // it.
        val checkBloodGlucoseNotification = getString(R.string.checkBloodGlucoseNotification)

        // The config value is turned into text and parsed with toBoolean, which is true only for
        // the text true in any letter case. Anything else gives false.
        val nonactionableIcon =
            AppConfig.retrieveConfigurationForKey(
                AppConfigConstKeys.UserSettingsKeys.EnableNonActionableIcon.toString())
                     .toString()
                     .toBoolean()

        // Set only by branches that read an alarm config. It stays null for reminders, timers,
        // sensor-ready, sensor-ending and alarms-unavailable posts, and is passed to the helper
        // and the revert as null.
        var alarmConfig: AlarmConfig? = null

        // toIntOrNull yields null for non-numeric text. The 1030 branch and its revert then treat
        // null as TERMINATION_ALARM_NORMAL.
        val terminationAlarm =
            AppConfig.retrieveConfigurationForKey(
                AppConfigConstKeys.UserSettingsKeys.TerminationAlarm.toString())
                     .toString()
                     .toIntOrNull()

        // Each branch does one of three things: builds the post data, yields null after cancelling
        // or dismissing, or returns from onHandleWork entirely. A branch that builds data also
        // sets mNotificationId, which becomes the id the helper posts under.
        val notificationData: NotificationData? = when (notificationCode) {
            1040 -> {
                // The bundle must hold the event under the key Event, or the non-null cast throws.
                // The event's own id becomes the notification id, so separate reminders get
                // separate ids.
                val event = data?.get("Event") as NMUserReminderEvent
                mNotificationId = event.id
                val title = event.title
                val text = event.body
                val channelId = "Scheduled Reminder Notification Channel ID"
                NotificationData(
                    channelId = channelId,
                    soundUri = null,
                    title = title,
                    message = text,
                    drawable = R.drawable.ic_reminders,
                    dismissable = false,
                    destinationId = R.id.action_global_homeFragment,
                )
            }

            // Timers follow the reminder path, with a timer icon, the same reminder channel and no
            // tone.
            1045 -> {
                val event = data?.get("Event") as NMUserTimerEvent
                mNotificationId = event.id
                val title = event.title
                val text = event.body
                val channelId = "Scheduled Reminder Notification Channel ID"
                NotificationData(
                    channelId = channelId,
                    soundUri = null,
                    title = title,
                    message = text,
                    drawable = R.drawable.ic_timer,
                    dismissable = false,
                    destinationId = R.id.action_global_homeFragment,
                )
            }

            // Cancel-only codes each remove an earlier post by its fixed id and, for alarms, stop
            // the sound on that alarm's channel; null then skips posting. 1080 clears the
            // high-glucose alarm posted as 1025.
            1080 -> {
                notificationManager.cancel(1025)
                mediaSoundManager.stopChannel("High Glucose Notification Channel ID")
                null
            }

            // 1085 clears the low-glucose alarm posted as 1020.
            1085 -> {
                notificationManager.cancel(1020)
                mediaSoundManager.stopChannel("Low Glucose Notification Channel ID")
                null
            }

            // 1050 cancels every notification this app has shown, without stopping any channel
            // sound.
            1050 -> {
                notificationManager.cancelAll()
                null
            }

            // 1055 removes the alarms-unavailable post that 1010 creates under id 1010.
            1055 -> {
                notificationManager.cancel(1010)
                null
            }

            // 1095 clears the signal-loss alarm posted as 1035 and stops its channel.
            1095 -> {
                notificationManager.cancel(1035)
                mediaSoundManager.stopChannel("Signal Loss Notification Channel ID")
                null
            }

            1010 -> {
                // The title is the same either way. Only the message changes, chosen by whether
                // alarmsUnavailableDNDFirst is exactly true; anything else takes the second
                // message.
                val (alarmsUnavailableTitle, alarmsUnavailableMessage) =
                    if (TridentMainActivityManager.alarmsUnavailableDNDFirst == true)
                        Pair(getString(R.string.alarms_unavailable_title),
                            getString(R.string.ask_enable_permissions_message))
                    else
                        Pair(getString(R.string.alarms_unavailable_title),
                            getString(R.string.alarms_unavailable_msg7))

                mNotificationId = 1010
                val channelId = "Errors Notification Channel ID"

                NotificationData(
                    channelId = channelId,
                    soundUri = null,
                    title = alarmsUnavailableTitle + warningSignEmoji,
                    message = alarmsUnavailableMessage,
                    drawable = R.drawable.ic_stat_notify_unavailable,
                    dismissable = false,
                    destinationId = R.id.alarms_graph,
                )
            }

            // Sensor-expired post. It uses the signal-loss config for the enabled flag, DND
            // override and sound decision, and posts on the signal-loss channel under id 1030.
            1030 -> {
                alarmConfig =
                    AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.signalLoss.value)

                val sensorTitle = getString(R.string.sensorExpired)
                val sensorMessage = getString(R.string.sensorExpiredContent)

                // Force dnd override to true when
                //  - terminationAlarm != 0 -> WARNING
                //
                // Force dnd override to false, if the alarm is disabled, when
                //  - terminationAlarm == 0 -> NORMAL
                //  - terminationAlarm == null -> Default to NORMAL
                //
                if ((terminationAlarm ?: TERMINATION_ALARM_NORMAL) != TERMINATION_ALARM_NORMAL) {
                    // Example: terminationAlarm 1 saves the current overrideDND and forces true,
                    // so shouldPlayAlarmSound returns true and the tone plays even with device DND
                    // on. terminationAlarm 0 or null with the alarm disabled forces false instead,
                    // leaving the sound to the DND and mute checks.
                    originalDndValue = alarmConfig?.overrideDND
                    alarmConfig?.overrideDND = true
                } else if (alarmConfig?.enabled == false) {
                    originalDndValue = alarmConfig.overrideDND
                    alarmConfig.overrideDND = false
                }

                val sensorChannelId = "Signal Loss Notification Channel ID"
                mNotificationId = 1030

                // This is decided after the override is forced, so the forced value is the one
                // shouldPlayAlarmSound sees.
                val signalLossSound: Uri? =
                    if (shouldPlayAlarmSound(alarmConfig))
                        ToneResolver.getToneUri(applicationContext,
                            R.raw.sensor_terminated_alarm_custom_tone)
                    else null

                NotificationData(
                    channelId = sensorChannelId,
                    soundUri = signalLossSound,
                    title = sensorTitle,
                    message = sensorMessage,
                    drawable = R.drawable.ic_stat_notify_l_3_sensor,
                    dismissable = false,
                    destinationId = null,
                )

            }

            // Signal-loss alarm. When the config is missing or disabled, the method returns at
            // once: nothing is posted, nothing is cancelled and no revert runs.
            1035 -> {
                alarmConfig =
                    AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.signalLoss.value)
                if (alarmConfig?.enabled ?: false) {
                    val event = data?.get("Event") as NMSignalLossEvent
                    // Handle Notification Type to Determine Display Action
                    var shouldPost = false
                    // Present and update both post; an update reposts under the same id 1035. Auto
                    // dismiss and remove cancel 1035 and then return below without posting.
                    when (event.notifyType) {
                        NMNotificationType.ALARM_NOTIFY_PRESENT -> {
                            shouldPost = true
                        }
                        NMNotificationType.ALARM_NOTIFY_TYPE_UPDATE -> {
                            shouldPost = true
                        }
                        NMNotificationType.ALARM_NOTIFY_AUTO_DISMISS -> {
                            notificationManager.cancel(1035)
                        }
                        NMNotificationType.ALARM_NOTIFY_REMOVE -> {
                            notificationManager.cancel(1035)
                        }
                    }
                    // This returns from onHandleWork, not just from the when, so no post and no
                    // revert follow a cancel.
                    if (!shouldPost) return

                    val signalLossTitle = getString(R.string.alarm_signal_loss)
                    val signalLossMessage = getString(R.string.signal_loss_msg)

                    mNotificationId = 1035

                    val signalLossSound: Uri? =
                        if (shouldPlayAlarmSound(alarmConfig))
                            ToneResolver.getToneUri(applicationContext,
                                R.raw.signal_loss_alarm_custom_tone)
                        else null

                    // Unlike the sensor posts, this one takes its dismissability from the event.
                    NotificationData(
                        channelId = "Signal Loss Notification Channel ID",
                        soundUri = signalLossSound,
                        title = signalLossTitle + warningSignEmoji,
                        message = signalLossMessage,
                        drawable = R.drawable.ic_stat_notify_unavailable,
                        dismissable = event.dismissEnable,
                        destinationId = R.id.action_global_homeFragment,
                    )
                } else return
            }

            // Sensor-terminated post. While DND is active the override is forced to true, even for
            // a disabled alarm. Otherwise a disabled alarm forces false, and an enabled one keeps
            // its current value.
            1065 -> {
                alarmConfig =
                    AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.signalLoss.value)

                if (AlarmStateManager.isDndActive()) {
                    originalDndValue = alarmConfig?.overrideDND
                    alarmConfig?.overrideDND = true
                } else if (alarmConfig?.enabled == false) {
                    originalDndValue = alarmConfig.overrideDND
                    alarmConfig.overrideDND = false
                }

                val sensorTitle = getString(R.string.error_sensor_terminated_title)
                val sensorMessage = getString(R.string.error_sensor_terminated_msg)

                val sensorChannelId = "Signal Loss Notification Channel ID"
                mNotificationId = 1065

                val replaceSensorSound: Uri? =
                    if (shouldPlayAlarmSound(alarmConfig))
                        ToneResolver.getToneUri(applicationContext,
                            R.raw.sensor_terminated_alarm_custom_tone)
                    else null

                NotificationData(
                    channelId = sensorChannelId,
                    soundUri = replaceSensorSound,
                    title = sensorTitle,
                    message = sensorMessage,
                    drawable = R.drawable.ic_stat_notify_l_3_sensor,
                    dismissable = false,
                    destinationId = null,
                )
            }

            // Insertion-failure post. It uses the same DND handling, channel and tone as 1065,
            // under its own id 1070.
            1070 -> {
                alarmConfig =
                    AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.signalLoss.value)

                if (AlarmStateManager.isDndActive()) {
                    originalDndValue = alarmConfig?.overrideDND
                    alarmConfig?.overrideDND = true
                } else if (alarmConfig?.enabled == false) {
                    originalDndValue = alarmConfig.overrideDND
                    alarmConfig.overrideDND = false
                }

                val sensorTitle = getString(R.string.error_sensor_insertion_failure_title)
                val sensorMessage = getString(R.string.checkSensorContent)

                val sensorChannelId = "Signal Loss Notification Channel ID"
                mNotificationId = 1070

                val checkSensorSound: Uri? =
                    if (shouldPlayAlarmSound(alarmConfig))
                        ToneResolver.getToneUri(applicationContext,
                            R.raw.sensor_terminated_alarm_custom_tone)
                    else null

                NotificationData(
                    channelId = sensorChannelId,
                    soundUri = checkSensorSound,
                    title = sensorTitle,
                    message = sensorMessage,
                    drawable = R.drawable.ic_stat_notify_l_3_sensor,
                    dismissable = false,
                    destinationId = null,
                )
            }

            // Fixed low alarm. In masked mode nothing is posted, and the dismiss receiver is
            // invoked instead when auto dismiss is on. Otherwise it posts only when the
            // fixedLowGlucose config exists and is enabled.
            1015 -> {
                if (!maskedMode) {
                    alarmConfig =
                        AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.fixedLowGlucose.value)
                    if (alarmConfig?.enabled ?: false) {
                        val event = data?.get("Event") as NMFixedLowGlucoseEvent
                        // Handle Notification Type to Determine Display Action
                        var shouldPost = false
                        when (event.notifyType) {
                            NMNotificationType.ALARM_NOTIFY_PRESENT -> {
                                shouldPost = true
                            }
                            NMNotificationType.ALARM_NOTIFY_TYPE_UPDATE -> {
                                shouldPost = true
                            }
                            NMNotificationType.ALARM_NOTIFY_AUTO_DISMISS -> {
                                notificationManager.cancel(1015)
                            }
                            NMNotificationType.ALARM_NOTIFY_REMOVE -> {
                                notificationManager.cancel(1015)
                            }
                        }
                        if (!shouldPost) return

                        val trend = event.trend
                        val title = getString(R.string.alarm_serious_low_glucose)
                        val resultRange = event.resultRange
                        val userRange = event.userResultRange
                        // The event body must parse as a number; it is then formatted for the
                        // current glucose unit and the event's range codes. An unparseable body
                        // makes displayValue 0.0. A formatter result of LO replaces the trend text
                        // below.
                        val displayValue =
                            event.body.toDoubleOrNull()?.let { value ->
                                GlucoseChartFormatter.formatGlucoseForDisplay(
                                    value,
                                    GlucoseSettings.glucoseUnit,
                                    RangeStatus.fromCode(resultRange),
                                    RangeStatus.fromCode(userRange),
                                    true,
                                )
                            } ?: 0.0

                        // formatTrend gets the text form of displayValue, so an unparseable body
                        // shows here as 0.0 with the trend.
                        val text = AlarmStateManager.formatTrend(trend, displayValue.toString())
                        val enabledNonActionableIcon = nonactionableIcon == true

                        // Example: actionable 0 with the non-actionable setting on gives the
                        // reading followed by the check-blood-glucose text, while actionable 1
                        // gives the reading alone. LO is used as-is here, while the 1020 branch
                        // passes it through formatLabel.
                        val appendedContent =
                            if (event.actionable == 0 && enabledNonActionableIcon) {
                                if (displayValue == "LO")
                                    "$displayValue $checkBloodGlucoseNotification"
                                else
                                    "$text $checkBloodGlucoseNotification"
                            } else {
                                if (displayValue == "LO")
                                    "$displayValue"
                                else
                                    text
                            }

                        // Set before the tone decision and the post. The masked branch sets the
                        // same id, so the dismiss receiver targets this alarm.
                        mNotificationId = 1015

                        val lowGlucoseChannelId = "Fixed Low Notification Channel ID"

                        // Per shouldPlayAlarmSound, a config whose alarmType is fixedLowGlucose
                        // gets the tone regardless of DND or mute state.
                        val fixedLowSound: Uri? =
                            if (shouldPlayAlarmSound(alarmConfig))
                                ToneResolver.getToneUri(applicationContext,
                                    R.raw.low_alarm_custom_tone)
                            else null

                        NotificationData(
                            channelId = lowGlucoseChannelId,
                            soundUri = fixedLowSound,
                            title = title + warningSignEmoji,
                            message = appendedContent,
                            drawable = R.drawable.ic_stat_notify_alarm,
                            dismissable = true,
                            destinationId = R.id.action_global_homeFragment,
                        )
                    } else return
                } else {
                    // Masked path: no config is read, alarmConfig stays null and no post follows.
                    // The id is set first because notificationDismiss reads it.
                    val channelID = "Fixed Low Notification Channel ID"
                    mNotificationId = 1015
                    notificationDismiss(channelID, GlucoseNotificationType.FIX_LOW_GLUCOSE)
                    null
                }
            }

            // Low-glucose alarm. It follows the 1015 flow, with the lowGlucose config, its own
            // channel and id 1020.
            1020 -> {
                if (!maskedMode) {
                    alarmConfig =
                        AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.lowGlucose.value)
                    if (alarmConfig?.enabled ?: false) {
                        val event = data?.get("Event") as NMLowGlucoseEvent
                        // Handle Notification Type to Determine Display Action
                        var shouldPost = false
                        when (event.notifyType) {
                            NMNotificationType.ALARM_NOTIFY_PRESENT -> {
                                shouldPost = true
                            }
                            NMNotificationType.ALARM_NOTIFY_TYPE_UPDATE -> {
                                shouldPost = true
                            }
                            NMNotificationType.ALARM_NOTIFY_AUTO_DISMISS -> {
                                notificationManager.cancel(1020)
                            }
                            NMNotificationType.ALARM_NOTIFY_REMOVE -> {
                                notificationManager.cancel(1020)
                            }
                        }
                        if (!shouldPost) return

                        val trend = event.trend
                        val title = getString(R.string.alarm_low_glucose)
                        val resultRange = event.resultRange
                        val userRange = event.userResultRange
                        val displayValue =
                            event.body.toDoubleOrNull()?.let { value ->
                                GlucoseChartFormatter.formatGlucoseForDisplay(
                                    value,
                                    GlucoseSettings.glucoseUnit,
                                    RangeStatus.fromCode(resultRange),
                                    RangeStatus.fromCode(userRange),
                                    true,
                                )
                            } ?: 0.0
                        val actionable = event.actionable
                        val text = AlarmStateManager.formatTrend(trend, displayValue.toString())
                        val enabledNonActionableIcon = nonactionableIcon == true

                        val appendedContent =
                            if (actionable == 0 && enabledNonActionableIcon) {
                                // LO goes through formatLabel here, unlike in the 1015 branch.
                                // Other values keep the trend text from formatTrend.
                                if (displayValue == "LO")
                                    "${AlarmStateManager.formatLabel(displayValue.toString())} $checkBloodGlucoseNotification"
                                else
                                    "$text $checkBloodGlucoseNotification"
                            } else {
                                if (displayValue == "LO")
                                    AlarmStateManager.formatLabel(displayValue.toString())
                                else
                                    text
                            }

                        mNotificationId = 1020

                        val lowGlucoseChannelId = "Low Glucose Notification Channel ID"

                        val lowGlucoseSound =
                            if (shouldPlayAlarmSound(alarmConfig))
                                ToneResolver.getToneUri(applicationContext,
                                    R.raw.low_alarm_custom_tone)
                            else null

                        NotificationData(
                            channelId = lowGlucoseChannelId,
                            soundUri = lowGlucoseSound,
                            title = title + warningSignEmoji,
                            message = appendedContent,
                            drawable = R.drawable.ic_stat_notify_alarm,
                            dismissable = true,
                            destinationId = R.id.action_global_homeFragment,
                        )
                    } else return
                } else {
                    val channelID = "Low Glucose Notification Channel ID"
                    mNotificationId = 1020
                    notificationDismiss(channelID, GlucoseNotificationType.LOW_GLUCOSE)
                    null
                }
            }

            // High-glucose alarm. It follows the 1020 flow, with the highGlucose config, id 1025
            // and the label HI instead of LO.
            1025 -> {
                if (!maskedMode) {
                    alarmConfig =
                        AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.highGlucose.value)
                    if (alarmConfig?.enabled ?: false) {

                        val event = data?.get("Event") as NMHighGlucoseEvent
                        var shouldPost = false
                        // Handle Notification Type to Determine Display Action
                        when (event.notifyType) {
                            NMNotificationType.ALARM_NOTIFY_PRESENT -> {
                                shouldPost = true
                            }
                            NMNotificationType.ALARM_NOTIFY_TYPE_UPDATE -> {
                                shouldPost = true
                            }
                            NMNotificationType.ALARM_NOTIFY_AUTO_DISMISS -> {
                                notificationManager.cancel(1025)
                            }
                            NMNotificationType.ALARM_NOTIFY_REMOVE -> {
                                notificationManager.cancel(1025)
                            }
                        }
                        if (!shouldPost) return

                        val trend = event.trend
                        val title = getString(R.string.alarm_high_glucose)
                        val resultRange = event.resultRange
                        val userRange = event.userResultRange
                        val displayValue =
                            event.body.toDoubleOrNull()?.let { value ->
                                GlucoseChartFormatter.formatGlucoseForDisplay(
                                    value,
                                    GlucoseSettings.glucoseUnit,
                                    RangeStatus.fromCode(resultRange),
                                    RangeStatus.fromCode(userRange),
                                    true,
                                )
                            } ?: 0.0
                        val text = AlarmStateManager.formatTrend(trend, displayValue.toString())
                        val enabledNonActionableIcon = nonactionableIcon == true

                        val appendedContent =
                            if (event.actionable == 0 && enabledNonActionableIcon) {
                                if (displayValue == "HI")
                                    "${AlarmStateManager.formatLabel(displayValue.toString())} $checkBloodGlucoseNotification"
                                else
                                    "$text $checkBloodGlucoseNotification"
                            } else {
                                if (displayValue == "HI")
                                    AlarmStateManager.formatLabel(displayValue.toString())
                                else
                                    text
                            }
                        mNotificationId = 1025

                        val highGlucoseChannelId = "High Glucose Notification Channel ID"

                        // The tone follows the same override, DND and mute rules as the low alarm.
                        val highGlucoseSound =
                            if (shouldPlayAlarmSound(alarmConfig))
                                ToneResolver.getToneUri(applicationContext,
                                    R.raw.high_alarm_custom_tone)
                            else null

                        NotificationData(
                            channelId = highGlucoseChannelId,
                            soundUri = highGlucoseSound,
                            title = title + warningSignEmoji,
                            message = appendedContent,
                            drawable = R.drawable.ic_stat_notify_alarm,
                            dismissable = true,
                            destinationId = R.id.action_global_homeFragment,
                        )

                    } else return
                } else {
                    // Masked high path: the id is set before notificationDismiss reads it, and
                    // nothing is posted.
                    val channelID = "High Glucose Notification Channel ID"
                    mNotificationId = 1025
                    notificationDismiss(channelID, GlucoseNotificationType.HIGH_GLUCOSE)
                    null
                }
            }

            // Sensor-ready post, with no tone and no alarm config, so the revert only clears
            // originalDndValue.
            1060 -> {
                mNotificationId = 1060
                val sensorTitle = getString(R.string.sensorReady)
                val sensorMessage = getString(R.string.sensorReadyContent)

                // The channel id comes from the channel object held by Bootstrapper, not from a
                // literal as in the alarm branches.
                val sensorChannelId =
                    Bootstrapper.notificationChannels.sensorNotificationChannel.id

                NotificationData(
                    channelId = sensorChannelId,
                    soundUri = null,
                    title = sensorTitle,
                    message = sensorMessage,
                    drawable = R.drawable.ic_stat_notify_l_3_sensor,
                    dismissable = false,
                    destinationId = R.id.action_global_homeFragment,
                )
            }

            // Sensor-ending post. Its message is built from the event's remaining minutes, and it
            // has no tone and no destination.
            1075 -> {
                mNotificationId = 1075
                val event = data?.get("Event") as AMSensorEndingEvent
                val sensorTitle = getString(R.string.sensorEndingSoon)
                val sensorMessage =
                    SensorTimeFormatter.formatRemainingTime(applicationContext,
                        event.remainingMinutes)

                val sensorChannelId =
                    Bootstrapper.notificationChannels.sensorNotificationChannel.id

                NotificationData(
                    channelId = sensorChannelId,
                    soundUri = null,
                    title = sensorTitle,
                    message = sensorMessage,
                    drawable = R.drawable.ic_stat_notify_l_3_sensor,
                    dismissable = false,
                    destinationId = null,
                )
            }

            // App-stopped post. It reads the signal-loss config only to decide the tone and forces
            // no override, so the revert only clears originalDndValue.
            1090 -> {
                alarmConfig =
                    AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.signalLoss.value)

                val appStoppedTitle = getString(R.string.force_close_notification_title)
                val appStoppedMessage = getString(R.string.force_close_notification_message)

                mNotificationId = 1090

                val appStoppedSound: Uri? =
                    if (shouldPlayAlarmSound(alarmConfig))
                        ToneResolver.getToneUri(applicationContext,
                            R.raw.signal_loss_alarm_custom_tone)
                    else null

                NotificationData(
                    channelId = "Signal Loss Notification Channel ID",
                    soundUri = appStoppedSound,
                    title = appStoppedTitle,
                    message = appStoppedMessage,
                    drawable = R.drawable.ic_stat_notify_unavailable,
                    dismissable = false,
                    destinationId = R.id.action_global_homeFragment,
                )
            }
            else -> null
        }

        // Null means the branch only cancelled or dismissed, or the code is unknown. Nothing is
        // posted, no revert runs and originalDndValue is left as it is.
        if (notificationData != null) {
            // The post runs in GlobalScope, so onHandleWork returns without waiting for the
            // notification or the DND revert to finish.
            // The id and saved DND value this branch set: the next work item may set its own before
            // the coroutine runs.
            val notificationId = mNotificationId
            val savedDndValue = originalDndValue
            // Inside the coroutine the post runs first and the revert second, so any forced
            // overrideDND is still on the config while sendOnChannel uses it.
            GlobalScope.launch {
                val notificationPostHelper = NotificationPostHelper(
                    applicationContext,
                    notificationManager,
                    mediaSoundManager,
                    notificationId,
                )
                // requestCode is the incoming work code, not the notification id.
                notificationPostHelper.sendOnChannel(
                    channelId = notificationData.channelId,
                    soundUri = notificationData.soundUri,
                    title = notificationData.title,
                    message = notificationData.message,
                    smallIcon = notificationData.drawable,
                    dismissable = notificationData.dismissable,
                    destinationId = notificationData.destinationId,
                    alarmConfig = alarmConfig,
                    requestCode = notificationCode,
                )
                // The revert gets the copied id and saved value, so it matches this post even
                // after a later work item has changed the fields.
                revertConfigDNDOverrides(alarmConfig, terminationAlarm, notificationId, savedDndValue)
            }
        }
    }
}
