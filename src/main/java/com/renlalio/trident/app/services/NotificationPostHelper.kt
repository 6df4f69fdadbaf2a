/*
 * Posts one high-priority notification under the id fixed at construction, links its swipe-away
 * and dismiss button back to broadcast receivers, and starts or stops sound playback.
 * sendOnChannel maps the request code to a GlucoseNotificationType, builds the delete intent and,
 * when allowed, a dismiss action, then posts the notification. After posting, it either plays
 * soundUri and schedules a stop for that channel, or stops all playback. The two private helpers
 * build matching extras and differ only in which receiver they target.
 */
package com.renlalio.trident.app.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.renlalio.trident.app.core.appConfig.AlarmConfig
import com.renlalio.trident.app.services.notificationReceivers.NotificationClearActionReceiver
import com.renlalio.trident.app.services.notificationReceivers.NotificationDismissActionReceiver
import com.renlalio.trident.app.services.sound.TridentSoundController
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType
import com.renlalio.trident.app.util.AlarmStateManager
import com.renlalio.trident.app.util.DelayScheduler
import com.freestylelibre3.app.us.R

/**
 * Every post from one instance uses the same notificationId, so each new notification replaces the
 * one this instance posted before.
 */
class NotificationPostHelper(
    private val context: Context,
    private val notificationManager: NotificationManager,
    private val mediaSoundManager: MediaSoundManager,
    private val notificationId: Int,
) {

    /**
     * FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code and receiver take
     * the new extras. FLAG_IMMUTABLE stops the holder from changing them.
     */
    private fun getClearPendingIntent(
        context: Context,
        requestCodeForCallback: Int,
        channelId: String?,
        type: GlucoseNotificationType,
    ): PendingIntent {
        val intent =
            Intent(context, NotificationClearActionReceiver::class.java).apply {
                putExtra("com.freestylelibre3.app.us.extras.NOTIFICATION_TYPE", type.serializedValue)
                putExtra("Alarm_Channel_Id", channelId)
                putExtra("com.freestylelibre3.app.us.extras.NOTIFICATION_ID", notificationId)
            }
        return PendingIntent.getBroadcast(
            context,
            requestCodeForCallback,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Its extras match the clear intent's, but because it targets a different receiver class it
     * stays a separate PendingIntent even when the request code is the same.
     */
    private fun getDismissPendingIntent(
        context: Context,
        requestCodeForCallback: Int,
        channelId: String?,
        type: GlucoseNotificationType,
    ): PendingIntent {
        val intent =
            Intent(context, NotificationDismissActionReceiver::class.java).apply {
                putExtra("com.freestylelibre3.app.us.extras.NOTIFICATION_TYPE", type.serializedValue)
                putExtra("Alarm_Channel_Id", channelId)
                putExtra("com.freestylelibre3.app.us.extras.NOTIFICATION_ID", notificationId)
            }
        return PendingIntent.getBroadcast(
            context,
            requestCodeForCallback,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    suspend fun sendOnChannel(
        channelId: String,
        soundUri: Uri?,
        title: String?,
        message: String?,
        smallIcon: Int,
        dismissable: Boolean,
        destinationId: Int?,
        alarmConfig: AlarmConfig?,
        requestCode: Int,
    ) {

        // Used to control when the sound should be stopped
        val soundDelayDuration =
            if (requestCode != 1030 &&
                requestCode != 1065 &&
                requestCode != 1070
            ) {
                // Every request code except the three listed gets the alarm stop delay. For
                // example, requestCode 1030 fails the first test and takes the branch below.
                TridentSoundController.MILLI_SECONDS_DELAY_BEFORE_STOPPING_ALARM_SOUND
            } else {
                TridentSoundController.MILLI_SECONDS_DELAY_BEFORE_STOPPING_SOUND
            }

        // Create an intent that is broadcast when the notification is cleared
        val type = GlucoseNotificationType.fromGlucoseAlarmServiceRequestCode(requestCode)
        // A known type goes through getClearPendingIntent. A null type gets an intent with no type
        // extra, so the clear receiver then sees only the id and the channel.
        val pendingIntent =
            if (type != null) {
                getClearPendingIntent(context, requestCode, channelId, type)
            } else {
                val intent =
                    Intent(context, NotificationClearActionReceiver::class.java).apply {
                        putExtra("com.freestylelibre3.app.us.extras.NOTIFICATION_ID", notificationId)
                        putExtra("Alarm_Channel_Id", channelId)
                    }
                PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
            }

        // The tap target is built from the channel, destination and type, and type may be null
        // here.
        val alarmIntent =
            AlarmStateManager.createAlarmIntent(
                channelId,
                destinationId,
                type,
            )

        val builder = NotificationCompat.Builder(context, channelId)
        builder.apply {
            setSmallIcon(smallIcon)
            setContentTitle(title)
            setContentText(message)
            // BigTextStyle lets a long message expand past the one line that setContentText shows.
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
            priority = NotificationCompat.PRIORITY_HIGH
            setCategory(NotificationCompat.CATEGORY_MESSAGE)
            setContentIntent(alarmIntent)
            setChannelId(channelId)
            setVibrate(AlarmStateManager.vibrationPattern)
            // This broadcast fires when the user swipes the notification away or clears it.
            // setAutoCancel removes the notification on a tap instead.
            setDeleteIntent(pendingIntent)
            setAutoCancel(true)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // The dismiss button needs a non-null type because getDismissPendingIntent takes one,
            // so a dismissable notification with an unknown request code gets no button.
            if (dismissable && type != null) {
                val dismissPendingIntent =
                    getDismissPendingIntent(context, requestCode, channelId, type)
                val actionBuilder =
                    NotificationCompat.Action.Builder(
                        R.drawable.delete_icon,
                        context.getString(R.string.dismiss_3d),
                        dismissPendingIntent,
                    )
                addAction(actionBuilder.build())
            }
        }

        val notification = builder.build()
        notificationManager.notify(notificationId, notification)

        // Play the sound and stop it again after the delay
        if (soundUri != null) {
            // This is false when alarmConfig is null, and true only when the config exists and its
            // flag is set.
            val overrideDND = alarmConfig?.overrideDND == true

            mediaSoundManager.playUri(soundUri, channelId, overrideDND)

            // Only this channel is stopped when the delay ends, so sounds on other channels keep
            // playing.
            DelayScheduler.executeAfterDelay(soundDelayDuration) {
                mediaSoundManager.stopChannel(channelId)
            }
        } else {
            // A notification without sound stops every channel that is playing, including sounds
            // started by earlier posts.
            if (mediaSoundManager.isAnyPlaying()) {
                mediaSoundManager.stopAllChannels()
            }
        }
    }
}
