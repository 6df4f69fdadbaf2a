package com.renlalio.trident.app.services

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

/** Plays the alarm tones, one player for each notification channel. */
class MediaSoundManager(private val context: Context) {

    private val players = mutableMapOf<String?, MediaPlayer>()

    /** Do Not Disturb is on: the phone lets through less than all notifications. */
    val isDeviceDndOn: Boolean
        get() = context.getSystemService(NotificationManager::class.java)!!.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL

    /** Plays uri on the channel, over what played there; overrideDND plays it as an alarm, which DND lets through. */
    @Synchronized
    fun playUri(uri: Uri, channelId: String?, overrideDND: Boolean) {
        stopChannel(channelId)
        val usage = if (overrideDND) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION
        players[channelId] = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(usage).build())
            setDataSource(context, uri)
            prepare()
            start()
        }
    }

    @Synchronized
    fun stopChannel(channelId: String?) {
        players.remove(channelId)?.apply {
            stop()
            release()
        }
    }

    @Synchronized
    fun isAnyPlaying() = players.values.any { it.isPlaying }

    @Synchronized
    fun stopAllChannels() = players.keys.toList().forEach { stopChannel(it) }

    companion object {
        fun hasNotificationPolicyAccess(notificationManager: NotificationManager) =
            notificationManager.isNotificationPolicyAccessGranted
    }
}
