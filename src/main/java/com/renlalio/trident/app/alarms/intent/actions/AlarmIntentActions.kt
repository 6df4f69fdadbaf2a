package com.renlalio.trident.app.alarms.intent.actions

/** The actions of the app's watchdog alarms. */
object AlarmIntentActions {

    object AlarmAction {
        fun appNotRunningAction() = "com.renlalio.trident.action.APP_NOT_RUNNING"
        fun checkServiceAction() = "com.renlalio.trident.action.CHECK_SERVICE"
    }

    /** DEFAULT arms and acts on both alarms; IGNORE_20 does not start the service on the 20-minute alarm. */
    enum class AppStoppedAlarmDebugOption { DEFAULT, IGNORE_20 }
}
