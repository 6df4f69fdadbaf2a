package com.renlalio.trident.app.services.notificationService

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.renlalio.trident.app.services.GlucoseAlarmService
import com.freestylelibre3.app.us.R

/** The app's notification channels on the phone, named in the phone's language. */
class NotificationChannelRegistry(val context: Context) {

    private val notificationManager get() = context.getSystemService(NotificationManager::class.java)!!

    /** The sensor service's ongoing notification. */
    val sensorNotificationChannel: NotificationChannel by lazy {
        createNonDndNotificationChannels(false)
        notificationManager.getNotificationChannel(SENSOR)
    }

    /** The channels that follow Do Not Disturb; recreate renames the existing ones too. */
    fun createNonDndNotificationChannels(recreate: Boolean) = create(
        recreate, false,
        SENSOR to R.string.sensorChannelName,
        "Errors Notification Channel ID" to R.string.errorsChannelName,
        "Scheduled Reminder Notification Channel ID" to R.string.remindersChannelName,
    )

    /** The alarm channels, which may sound through Do Not Disturb; recreate renames the existing ones too. */
    fun createDndNotificationChannels(recreate: Boolean) = create(
        recreate, true,
        "High Glucose Notification Channel ID" to R.string.highGlucoseChannelName,
        "Low Glucose Notification Channel ID" to R.string.lowGlucoseChannelName,
        "Fixed Low Notification Channel ID" to R.string.fixedLowChannelName,
        "Signal Loss Notification Channel ID" to R.string.signalLossChannelName,
    )

    private fun create(recreate: Boolean, bypassDnd: Boolean, vararg channels: Pair<String, Int>) {
        for ((id, name) in channels) {
            if (!recreate && notificationManager.getNotificationChannel(id) != null) continue
            val importance = if (bypassDnd) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            notificationManager.createNotificationChannel(NotificationChannel(id, context.getString(name), importance).apply {
                setBypassDnd(bypassDnd)
                setSound(null, null)
            })
        }
    }

    /** Tells the user that the app was stopped and its alarms with it. */
    fun showAppStoppedNotification() = GlucoseAlarmService.sendNotificationOnChannel(context, 1090, null)

    private companion object {
        const val SENSOR = "Sensor Notification Channel ID"
    }
}
