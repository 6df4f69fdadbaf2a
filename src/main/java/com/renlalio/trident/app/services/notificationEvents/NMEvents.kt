package com.renlalio.trident.app.services.notificationEvents

import java.io.Serializable

/** What the alarm engine asks of an alarm notification. */
enum class NMNotificationType { ALARM_NOTIFY_PRESENT, ALARM_NOTIFY_TYPE_UPDATE, ALARM_NOTIFY_AUTO_DISMISS, ALARM_NOTIFY_REMOVE }

/**
 * A glucose alarm: body is the reading (mg/dL), trend a GlucoseTrend value, resultRange and
 * userResultRange RangeStatus codes against the reporting and the user's range; actionable 0 means
 * the reading should be checked with a blood glucose test.
 */
open class NMGlucoseEvent(
    val notifyType: NMNotificationType,
    val body: String,
    val trend: Int,
    val resultRange: Int,
    val userResultRange: Int,
    val actionable: Int,
) : Serializable

class NMLowGlucoseEvent(notifyType: NMNotificationType, body: String, trend: Int, resultRange: Int, userResultRange: Int, actionable: Int) :
    NMGlucoseEvent(notifyType, body, trend, resultRange, userResultRange, actionable)

class NMHighGlucoseEvent(notifyType: NMNotificationType, body: String, trend: Int, resultRange: Int, userResultRange: Int, actionable: Int) :
    NMGlucoseEvent(notifyType, body, trend, resultRange, userResultRange, actionable)

class NMFixedLowGlucoseEvent(notifyType: NMNotificationType, body: String, trend: Int, resultRange: Int, userResultRange: Int, actionable: Int) :
    NMGlucoseEvent(notifyType, body, trend, resultRange, userResultRange, actionable)

class NMSignalLossEvent(val notifyType: NMNotificationType, val dismissEnable: Boolean) : Serializable

/** A reminder the user set. */
class NMUserReminderEvent(val id: Int, val title: String, val body: String) : Serializable

/** A timer the user set ran out. */
class NMUserTimerEvent(val id: Int, val title: String, val body: String) : Serializable
