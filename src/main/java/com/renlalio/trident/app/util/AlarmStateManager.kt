package com.renlalio.trident.app.util

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioManager
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.glucose.GlucoseSettings
import com.renlalio.trident.app.glucose.GlucoseTrend
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType
import com.freestylelibre3.app.us.R

/** The state of the alarms as the phone and the user left it, and how alarms are shown. */
object AlarmStateManager {

    private val context get() = TridentMainApplication.appContext()

    val vibrationPattern = longArrayOf(0, 500, 250, 500)

    /** Do Not Disturb is on. */
    fun isDndActive() =
        context.getSystemService(NotificationManager::class.java)!!.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL

    /** The phone's alarm volume is off. */
    fun isAlarmMuted() = context.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_ALARM) == 0

    /** The reading in the user's unit with its trend (a GlucoseTrend value) in words. */
    fun formatTrend(trend: Int, value: String): String = context.getString(
        (GlucoseTrend.fromRawValue(trend) ?: GlucoseTrend.NOT_DETERMINED).getTrendStringRes(), value, GlucoseSettings.glucoseUnit.getDisplayLabel(context))

    /** LO or HI, said as outside the reporting range. */
    fun formatLabel(label: String): String = context.getString(R.string.glucoseOutOfRangeLabel, label)

    /** Opens the app at destinationId, from the alarm of that channel; notices of no type share one intent per destination. */
    fun createAlarmIntent(channelId: String?, destinationId: Int?, type: GlucoseNotificationType?): PendingIntent? {
        val intent = Intent(context, TridentMainActivity::class.java)
            .putExtra("Alarm_Channel_Id", channelId)
            .putExtra("destinationId", destinationId)
            .putExtra("com.freestylelibre3.app.us.extras.NOTIFICATION_TYPE", type?.serializedValue)
        return PendingIntent.getActivity(context, type?.requestCode ?: destinationId ?: 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** The user has seen the alarm of that type. */
    fun resetAlarm(type: GlucoseNotificationType) {
        Bootstrapper.sharedPreferences().edit().putLong("ALARM_SEEN_${type.name}", System.currentTimeMillis()).apply()
    }

    /** The user has seen that the sensor ended. */
    fun resetSensorEnded() = resetAlarm(GlucoseNotificationType.SENSOR_ENDED)
}
