package com.renlalio.trident.app.services.notificationService

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.freestylelibre3.app.us.R

/** The app's notification channels, made on the phone on first use. */
class NotificationChannelRegistry(val context: Context) {

    /** The sensor service's ongoing notification. */
    val sensorNotificationChannel: NotificationChannel by lazy {
        NotificationChannel("Sensor Notification Channel ID", context.getString(R.string.sensorChannelName), NotificationManager.IMPORTANCE_LOW)
            .also { context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(it) }
    }
}
