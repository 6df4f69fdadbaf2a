package com.renlalio.trident.app.upload.libreView

enum class LibreViewUploadState { Idle, NotDetermined, Uploading, Pending, Retry }

enum class LibreViewStateMachineEvent {
    NewRecord, SensorEnded, UploadSuccess, UploadFailed, APPLaunch, DNDDisable, InternetReachable, InternetNotReachable
}

enum class UploadFailureReason { Unknown, NetworkError, NetworkUnreachable, Others }

/** Why the server or the network refused an upload. */
enum class ApiErrorType { invalidDevice, networkUnreachable, networkError, apiUnexpectedError }

/** Told of each change of state; it does the upload. */
interface LibreViewStateMachineDelegate {
    fun stateMachine(machine: LibreViewStateMachine, oldState: LibreViewUploadState, newState: LibreViewUploadState)
}

interface LibreViewStateMachineDatasource {
    fun numberOfRemainingUploads(machine: LibreViewStateMachine): Int
}

internal fun String.log() = com.renlalio.trident.app.frameworks.utils.Logger.debug("LibreView", this)
