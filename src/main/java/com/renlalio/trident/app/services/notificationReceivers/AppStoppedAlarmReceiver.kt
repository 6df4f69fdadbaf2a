/*
 * Keeps a watchdog running on AlarmManager with two broadcast alarms handled here: an
 * app-not-running alarm every 20 minutes and a service-check alarm every 5 minutes. Each firing
 * holds a wake lock, acts on its action, re-arms its own alarm and normally restarts the service
 * via Bootstrapper. The debug option is always DEFAULT as shown, so the early returns tied to
 * other options are not taken.
 */
package com.renlalio.trident.app.services.notificationReceivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.frameworks.core.AppTimer
import com.renlalio.trident.app.alarms.intent.actions.AlarmIntentActions
import com.renlalio.trident.app.startup.Bootstrapper

class AppStoppedAlarmReceiver : BroadcastReceiver() {

    /**
     * Throws when context is null because the alarms are re-armed with it; a null intent is
     * accepted and takes the same path as the service-check action.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            throw IllegalStateException("Context was null while trying to process app not running alarm")
        }

        val debugOption = getAppStoppedAlarmDebugOption()

        // The 20-second wake lock keeps the device awake while the notification is posted, the
        // alarm re-armed and the service started.
        Bootstrapper.acquireWakeLock(WAKE_LOCK_DURATION_SECS)

        when (intent?.action) {
            AlarmIntentActions.AlarmAction.appNotRunningAction() -> {
                Bootstrapper.notificationsManager.showAppStoppedNotification()
                // Re-arms only the app-not-running alarm; this branch returns before the
                // service-check alarm is scheduled.
                scheduleAppNotRunningAlarm(context)
                if (debugOption == AlarmIntentActions.AppStoppedAlarmDebugOption.IGNORE_20) {
                    return
                }
                Bootstrapper.startService()
                return
            }
            AlarmIntentActions.AlarmAction.checkServiceAction() -> {
                AppTimer.restartTimer(TridentMainApplication.instance)
            }
        }
        // Reached for the service-check action, a null intent or any other action; the next firing
        // is at elapsedRealtime plus 5 * 60 * 1000 = 300,000 ms.
        scheduleCheckServiceAlarm(context)
        if (debugOption != AlarmIntentActions.AppStoppedAlarmDebugOption.DEFAULT) {
            return
        }
        Bootstrapper.startService()
    }

    companion object {

        /**
         * Both actions use the same request code, so only the intent action tells the two pending
         * intents apart; FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
         */
        private fun getPendingIntent(context: Context, action: String): PendingIntent {
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                Intent(context, AppStoppedAlarmReceiver::class.java).apply { this.action = action },
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        private fun getAppStoppedAlarmDebugOption(): AlarmIntentActions.AppStoppedAlarmDebugOption {
            return AlarmIntentActions.AppStoppedAlarmDebugOption.DEFAULT
        }

        /**
         * Does nothing unless the debug option is DEFAULT; a missing AlarmManager also makes it a
         * no-op.
         */
        @JvmStatic
        fun cancelAppNotRunningAlarm(context: Context) {
            val debugOption = getAppStoppedAlarmDebugOption()
            if (debugOption != AlarmIntentActions.AppStoppedAlarmDebugOption.DEFAULT) {
                return
            }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            alarmManager?.cancel(getPendingIntent(context, AlarmIntentActions.AlarmAction.appNotRunningAction()))
            alarmManager?.cancel(getPendingIntent(context, AlarmIntentActions.AlarmAction.checkServiceAction()))
        }

        @JvmStatic
        fun scheduleAppNotRunningAlarm(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            // Fires 20 * 60 * 1000 = 1,200,000 ms from now on the elapsed-realtime clock, waking
            // the device and allowed while idle.
            alarmManager?.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (ALARM_INTERVAL_MINUTES * 60 * 1000),
                getPendingIntent(context, AlarmIntentActions.AlarmAction.appNotRunningAction())
            )
        }

        @JvmStatic
        fun scheduleCheckServiceAlarm(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            alarmManager?.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (SERVICE_CHECK_MINUTES * 60 * 1000),
                getPendingIntent(context, AlarmIntentActions.AlarmAction.checkServiceAction())
            )
        }

        private const val ALARM_INTERVAL_MINUTES = 20
        private const val SERVICE_CHECK_MINUTES = 5
        private const val requestCode = 102021

        private const val WAKE_LOCK_DURATION_SECS = 20
    }
}
