package com.renlalio.trident.app.upload.libreView

/** Upload events on the event bus. */
open class LVEvent

class LVTriggerUploadEvent : LVEvent()
class LVSensorEndedEvent : LVEvent()
class LVUploadSuccessEvent : LVEvent()
class LVUploadFailedEvent(val failureReason: ApiErrorType) : LVEvent()
class AppLaunchEvent : LVEvent()
class DNDDisableEvent : LVEvent()

/** Network reachability events on the event bus. */
open class NREvent

class NRNetworkAvailableEvent : NREvent()
class NRNetworkLostEvent : NREvent()
