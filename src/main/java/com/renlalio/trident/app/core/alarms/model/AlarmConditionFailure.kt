package com.renlalio.trident.app.core.alarms.model

/** A condition that keeps alarms from reaching the user. */
sealed class AlarmConditionFailure {
    object NotificationsDisabled : AlarmConditionFailure()
    object LockScreenNotificationsDisabled : AlarmConditionFailure()
    object PopupNotificationsDisabled : AlarmConditionFailure()
}
