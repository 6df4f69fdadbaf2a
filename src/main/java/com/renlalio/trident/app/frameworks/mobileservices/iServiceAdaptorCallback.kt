package com.renlalio.trident.app.frameworks.mobileservices

import java.util.Date

/** What the sensor stack tells the app: its events, the end of a device, errors and its logs. */
interface iServiceAdaptorCallback {
    fun onEvent(event: MSEvent?)
    fun onTerminate(device: MSDevice?)
    fun onError(device: MSDevice, error: Int)
    fun onLog(logType: MSLogType?, logTime: Date?, logClassName: String?, logText: String?)
}

/** An event of the sensor stack about a device. */
open class MSEvent(val device: MSDevice?)

enum class MSLogType { DEBUG, INFO, WARNING, ERROR, DIAGNOSTIC }

/** A log record of the sensor stack, sent on the static bus's "MSLog" channel. */
class MSLogEntry(val type: MSLogType, val date: Date, val className: String, val message: String)

/** The answer to an activation. */
open class MSActivationResponse(val isActivated: Boolean)
