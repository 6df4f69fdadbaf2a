/*
 * Handles the clear action of an alarm notification: it stops the sound on the channel named in
 * the intent, then clears the matching alarm display in the alarm engine and resets its state.
 */
package com.renlalio.trident.app.services.notificationReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.alarm.model.GlucoseNotificationType
import com.renlalio.trident.app.util.AlarmEventLogger
import com.renlalio.trident.app.util.AlarmStateManager

class NotificationClearActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val channelId = intent.getStringExtra("Alarm_Channel_Id")
        channelId?.let { Bootstrapper.mediaSoundManager.stopChannel(it) }
        // A missing type extra defaults to 0; if deserialize yields null, only the sound is
        // stopped.
        val typeNum = intent.getIntExtra("com.freestylelibre3.app.us.extras.NOTIFICATION_TYPE", 0)
        val type = GlucoseNotificationType.deserialize(typeNum)
        type?.let {
            notifyAlarmEngineClear(type)
        }
    }

    private fun notifyAlarmEngineClear(type: GlucoseNotificationType) {
        val alarmEngineConstant = type.toAlarmEngineConstant()
        Bootstrapper.alarmEngine.clearAlarmDisplay(alarmEngineConstant)
        // SENSOR_ENDED only resets its own state and is not logged; other types are reset and
        // logged with the second flag set, where the dismiss receiver sets the third.
        if (type == GlucoseNotificationType.SENSOR_ENDED) {
            AlarmStateManager.resetSensorEnded()
        } else {
            AlarmStateManager.resetAlarm(type)
            AlarmEventLogger.logAlarmEvent(false, true, false, type)
        }
    }
}
