/*
 * Handles the dismiss action of an alarm notification: it removes the banner by its id, stops the
 * channel sound, then resets the alarm state for the deserialized type. Unlike the clear receiver,
 * types other than SENSOR_ENDED also dismiss ongoing glucose alarms through the engine instead of
 * clearing one display.
 */
package com.renlalio.trident.app.services.notificationReceivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType
import com.renlalio.trident.app.util.AlarmEventLogger
import com.renlalio.trident.app.util.AlarmStateManager

class NotificationDismissActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        val channelId = intent.getStringExtra("Alarm_Channel_Id")
        // Missing extras default to 0, so notification id 0 is cancelled and deserialize may
        // return null, which skips the engine step.
        val notificationId = intent.getIntExtra("com.freestylelibre3.app.us.extras.NOTIFICATION_ID", 0)
        val typeNum = intent.getIntExtra("com.freestylelibre3.app.us.extras.NOTIFICATION_TYPE", 0)
        val type = GlucoseNotificationType.deserialize(typeNum)
        cancelNotificationBanner(context, notificationId)
        stopChannelSound(channelId)
        notifyAlarmEngineDismissal(type)
    }

    private fun stopChannelSound(channelId: String?) {
        channelId?.let {
            Bootstrapper.mediaSoundManager.stopChannel(it)
        }
    }

    private fun notifyAlarmEngineDismissal(type: GlucoseNotificationType?) {
        type?.let {
            if (it == GlucoseNotificationType.SENSOR_ENDED) {
                AlarmStateManager.resetSensorEnded()
            } else {
                AlarmStateManager.resetAlarm(it)
                Bootstrapper.alarmEngine.dismissOnGoingGlucoseAlarms()
                AlarmEventLogger.logAlarmEvent(false, false, true, type)
            }
        }
    }

    /**
     * With a null context or no NotificationManager the cancel is skipped silently.
     */
    private fun cancelNotificationBanner(context: Context?, notificationId: Int) {
        (context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(notificationId)
    }
}
