/*
 * Runs the upload cycle as a five-state machine (Idle, Pending, Uploading, Retry, NotDetermined)
 * driven by event-bus events and a retry timer. Upload, launch and sensor events and network
 * events all go through handleStateMachine. That method dispatches on the current state to one
 * handler per state, and the handler picks the next state. Every transition goes through
 * setStateValue, which stamps or clears requestTime and reports the old and new state to the
 * delegate. The fields isNetworkAvailable, uploadFailureReason and previousState are shared
 * between the handlers. Each is written before the handler that reads it runs.
 */
package com.renlalio.trident.app.upload.libreView

import com.renlalio.trident.app.sensor.status.SensorStatus
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.core.AppTimer
import com.renlalio.trident.app.frameworks.core.ITimedClient
import com.renlalio.trident.app.frameworks.core.Timer
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.upload.LibreViewManager
import com.renlalio.trident.app.util.AppHelper
import com.renlalio.trident.app.util.TimeUtils

/**
 * Call initialize once before relying on events; until then no bus subscription exists and state
 * changes only through resetStateMachine.
 */
class LibreViewStateMachine : ITimedClient {
    private val TAG = LibreViewStateMachine::class.java.name
    // event bus receiver id for upload and network events
    private val RECEIVER_ID_LIBREVIEW_STATE_MACHINE = "RECEIVER_ID_LIBREVIEW_STATE_MACHINE"

    // this is the initial state
    private var state: LibreViewUploadState = LibreViewUploadState.Idle
    /**
     * Remembers which state led into the current upload so a failure can return to Pending or
     * Retry. It is only ever set to Idle, Pending, Retry or NotDetermined, never to Uploading.
     */
    private var previousState: LibreViewUploadState = LibreViewUploadState.Idle

    /**
     * Called from setStateValue on every transition, including ones where the state does not
     * change.
     */
    var delegate: LibreViewStateMachineDelegate? = null
    /**
     * Asked for the number of remaining uploads. When it is null, APPLaunch and DNDDisable in Idle
     * do nothing, and UploadSuccess keeps the machine in Uploading because null is not 0.
     */
    var datasource: LibreViewStateMachineDatasource? = null

    private var eventBus = EventBus.getInstance()
    // uploadFailureReason - this property is set when an LVUploadFailedEvent is published to determine the reason why upload failed
    private var uploadFailureReason = UploadFailureReason.Unknown
    // isNetworkAvailable - this property is set when a network available or lost event is published
    private var isNetworkAvailable: Boolean = false

    // time at which the state last changed to uploading
    private var requestTime: Long? = null
    /**
     * At most one timer is live at a time: every place that starts one cancels the previous one
     * first.
     */
    private var retryTimer: Timer? = null

    /**
     * Fires when the retry timer expires. Without network it leaves the state at Retry, so the
     * next InternetReachable event handled by handleRetryState restarts the upload instead.
     */
    override fun OnTimeout(param: Any) {
        if (isNetworkAvailable) {
            // previousState is set to Retry so that a failure of this attempt advances the backoff
            // through nextInterval.
            previousState = LibreViewUploadState.Retry
            setStateValue(LibreViewUploadState.Uploading)
        }
    }

    /**
     * Setting the same state again, such as Uploading to Uploading, still refreshes requestTime
     * and notifies the delegate.
     */
    private fun setStateValue(value: LibreViewUploadState) {
        val oldState = state
        state = value

        if (state == LibreViewUploadState.Uploading) {
            requestTime = AppClock.currentTimeMillis()
        } else {
            requestTime = null
        }

        delegate?.stateMachine(this, oldState, state)
    }

    private fun subscribeToEventBus() {
        // Bus callbacks for upload, launch and DND events go through handleStateMachine with the
        // current state.
        eventBus.registerEvent(RECEIVER_ID_LIBREVIEW_STATE_MACHINE, LVEvent::class.java, false) {
            "\t subscribeToEventBus $it\n".log()
            when (it) {

                is LVTriggerUploadEvent -> {
                    handleStateMachine(LibreViewStateMachineEvent.NewRecord)
                }

                is LVSensorEndedEvent -> {
                    handleStateMachine(LibreViewStateMachineEvent.SensorEnded)
                }

                is LVUploadSuccessEvent -> {
                    handleStateMachine(LibreViewStateMachineEvent.UploadSuccess)
                }

                is LVUploadFailedEvent -> {
                    "\t UPLOAD FAILED - REASON b: ${it.failureReason}\n".log()
                    // The mapped reason has to be stored before handleStateMachine runs, because
                    // handleUploadingState reads uploadFailureReason rather than the event.
                    uploadFailureReason = when (it.failureReason) {
                        ApiErrorType.invalidDevice -> UploadFailureReason.NetworkError
                        ApiErrorType.networkUnreachable -> UploadFailureReason.NetworkUnreachable
                        ApiErrorType.networkError -> UploadFailureReason.NetworkError
                        ApiErrorType.apiUnexpectedError -> UploadFailureReason.Others
                        else -> UploadFailureReason.Unknown
                    }
                    "\t UPLOAD FAILED - REASON a: $uploadFailureReason\n".log()
                    // The event itself is passed along only for the Idle handler, which checks for
                    // invalidDevice.
                    handleStateMachine(LibreViewStateMachineEvent.UploadFailed, it)
                }

                is AppLaunchEvent -> {
                    handleStateMachine(LibreViewStateMachineEvent.APPLaunch)
                }

                is DNDDisableEvent -> {
                    handleStateMachine(LibreViewStateMachineEvent.DNDDisable)
                }
            }
        }

        // Network events get their own registration under the same receiver ID, for the NREvent
        // type.
        internetStatus()
    }

    private fun internetStatus() {
        eventBus.registerEvent(
            RECEIVER_ID_LIBREVIEW_STATE_MACHINE,
            NREvent().javaClass,
            false
        ) {
            // Runs on every network event, before the flag changes.
            LibreViewManager.updateUploadRecordsLimit()
            when (it) {
                is NRNetworkAvailableEvent -> {
                    // The flag is updated before handleStateMachine so that the handlers see the
                    // new reachability.
                    isNetworkAvailable = true

                    handleStateMachine(LibreViewStateMachineEvent.InternetReachable)
                }
                is NRNetworkLostEvent -> {
                    isNetworkAvailable = false
                    handleStateMachine(LibreViewStateMachineEvent.InternetNotReachable)
                }
            }
        }
    }

    /**
     * Resets before subscribing, so no event is handled against stale state. isNetworkAvailable
     * starts false, so a NewRecord received before any network event goes to Pending.
     */
    fun initialize() {
        resetStateMachine()
        subscribeToEventBus()

        "\t${TAG} INITIAL STATE: ($state ) \n".log()
    }

    /**
     * Leaves the machine in Idle with previousState NotDetermined and no timer. It also restarts
     * the backoff through LibreViewUploadInterval.reset.
     */
    fun resetStateMachine() {
        previousState = LibreViewUploadState.NotDetermined
        setStateValue(LibreViewUploadState.Idle)
        uploadFailureReason = UploadFailureReason.Unknown
        retryTimer?.cancel()
        LibreViewUploadInterval.reset()
        requestTime = null
    }

    private fun handleStateMachine(event: LibreViewStateMachineEvent, param: LVEvent? = null) {
        "\t${TAG} event ${event.name}\n".log()
        "\t${TAG} handleStateMachine $state\n".log()
        // The Uploading handler is checked against canStopAfterSensorEnd before it looks at the
        // event.
        when (state) {
            LibreViewUploadState.NotDetermined -> {
                handleNotDeterminedState()
            }
            LibreViewUploadState.Idle -> {
                handleIdleState(event, param)
            }
            LibreViewUploadState.Uploading -> {
                handleUploadingState(event)
            }
            LibreViewUploadState.Pending -> {
                handlePendingState(event)
            }
            LibreViewUploadState.Retry -> {
                handleRetryState(event)
            }
        }
    }

    private fun handleNotDeterminedState() {
        "\t${TAG} LibreViewStateMachine NOT DETERMINED STATE \n".log()

        // A guard so that the move to Idle happens only when the machine really is in
        // NotDetermined.
        if (state == LibreViewUploadState.NotDetermined) {
            setStateValue(LibreViewUploadState.Idle)
            previousState = LibreViewUploadState.NotDetermined
        }
    }

    private fun handleIdleState(event: LibreViewStateMachineEvent, param: LVEvent? = null) {
        "\t${TAG} IDLE STATE ${event.name}\n".log()
        when (event) {
            // A new record or a sensor end starts an upload at once if the network is up, and
            // otherwise parks the machine in Pending.
            LibreViewStateMachineEvent.NewRecord, LibreViewStateMachineEvent.SensorEnded -> {
                previousState = LibreViewUploadState.Idle

                if (!isNetworkAvailable) {
                    setStateValue(LibreViewUploadState.Pending)
                } else {
                    setStateValue(LibreViewUploadState.Uploading)
                }
            }
            LibreViewStateMachineEvent.APPLaunch, LibreViewStateMachineEvent.DNDDisable -> {
                // Starts uploading only when the datasource reports a positive backlog. It does
                // not check isNetworkAvailable.
                datasource?.run {
                    val remainingCount = numberOfRemainingUploads(this@LibreViewStateMachine)
                    if (remainingCount > 0) {
                        setStateValue(LibreViewUploadState.Uploading)
                    }
                }
            }
            LibreViewStateMachineEvent.UploadFailed -> {
                val uploadFailed = param as? LVUploadFailedEvent
                uploadFailed?.run {
                    // Only invalidDevice triggers a reset here; other failures in Idle are
                    // ignored.
                    if (this.failureReason == ApiErrorType.invalidDevice) {
                        resetStateMachine()
                    }
                }
            }
            else -> {
            }
        }
    }

    private fun handlePendingState(event: LibreViewStateMachineEvent) {
        when (event) {
            // These four events all leave Pending for Uploading without checking
            // isNetworkAvailable. previousState is set to Pending so that a failed attempt falls
            // back here.
            LibreViewStateMachineEvent.SensorEnded, LibreViewStateMachineEvent.APPLaunch, LibreViewStateMachineEvent.DNDDisable, LibreViewStateMachineEvent.InternetReachable -> {

                uploadFailureReason = UploadFailureReason.Unknown
                previousState = LibreViewUploadState.Pending
                setStateValue(LibreViewUploadState.Uploading)
            }
            LibreViewStateMachineEvent.InternetNotReachable -> {
                // Re-setting Pending still notifies the delegate.
                setStateValue(LibreViewUploadState.Pending)
            }
            LibreViewStateMachineEvent.NewRecord -> {
                setStateValue(LibreViewUploadState.Pending)
            }
            else -> {
                " \t${TAG} PENDING STATE - DEFAULT ${event.name} \n".log()
            }
        }
    }

    private fun handleRetryState(event: LibreViewStateMachineEvent) {
        "\t${TAG} RETRY STATE \n".log()
        // Losing the network keeps Retry and leaves any running timer alone. The timer's OnTimeout
        // then does nothing until the network comes back.
        if (event == LibreViewStateMachineEvent.InternetNotReachable) return

        when (event) {
            // DNDDisable, UploadSuccess and UploadFailed reach the default branch and are only
            // logged.
            LibreViewStateMachineEvent.NewRecord, LibreViewStateMachineEvent.SensorEnded, LibreViewStateMachineEvent.APPLaunch, LibreViewStateMachineEvent.InternetReachable -> {
                if (isNetworkAvailable) {
                    if (canRetryUploadNow(event)) {

                        // cancel retry timer
                        retryTimer?.cancel()

                        // A NewRecord reaches this point only when the remaining interval is 0. It
                        // keeps the current backoff, whereas the other events restart it.
                        if (event != LibreViewStateMachineEvent.NewRecord)
                            LibreViewUploadInterval.reset()

                        // reset upload failure reason
                        uploadFailureReason = UploadFailureReason.Unknown
                        previousState = LibreViewUploadState.Retry
                        setStateValue(LibreViewUploadState.Uploading)
                    } else {
                        // Too early for a NewRecord, so the timer is rescheduled for what is left.
                        // Remaining 30 gives AppTimer.Timeout(30000, 0, this).
                        val remainingTime = LibreViewUploadInterval.remainingTimeInterval()

                        // start retry timer
                        retryTimer?.cancel()
                        retryTimer = AppTimer.Timeout(
                            remainingTime * 1000,
                            0,
                            this
                        )
                    }
                }
            }
            else -> {
                " \t${TAG} RETRY STATE - DEFAULT ${event.name} \n".log()
            }
        }
    }

    private fun handleUploadingState(event: LibreViewStateMachineEvent) {
        // Checked for every event while uploading. When it returns true the machine returns to
        // Idle whatever the event was.
        if (canStopAfterSensorEnd()) {
            resetStateMachine()
            return
        }
        "\t${TAG} handleUploadingState ${event.name}\n".log()
        "\t${TAG} handleUploadingState previousState $previousState\n".log()
        when (event) {
            LibreViewStateMachineEvent.UploadSuccess -> {
                val numberOfRemainingUploads =
                    datasource?.numberOfRemainingUploads(this)
                // A count of 0 ends the cycle. Any other value, including a null datasource,
                // re-enters Uploading so that the delegate sees another transition.
                if (numberOfRemainingUploads == 0) {
                    resetStateMachine()
                } else {
                    setStateValue(LibreViewUploadState.Uploading)
                }
            }
            LibreViewStateMachineEvent.UploadFailed -> {

                // Unreachable and unknown failures return to the state that started the upload.
                // Other reasons enter timed Retry.
                if (uploadFailureReason == UploadFailureReason.NetworkUnreachable || uploadFailureReason == UploadFailureReason.Unknown) {
                    if (previousState == LibreViewUploadState.Pending || previousState == LibreViewUploadState.Idle || previousState == LibreViewUploadState.NotDetermined) {
                        previousState = LibreViewUploadState.NotDetermined
                        setStateValue(LibreViewUploadState.Pending)
                        "\t${TAG} LibreViewStateMachine STATE CHANGED TO PENDING \n".log()
                        return
                    }

                    if (previousState == LibreViewUploadState.Retry) {
                        previousState = LibreViewUploadState.NotDetermined
                        setStateValue(LibreViewUploadState.Retry)

                        var remainingTime = LibreViewUploadInterval.remainingTimeInterval()
                        // A remaining interval of 0 would fire at once, so the current interval is
                        // used instead.
                        if (remainingTime == 0L) {
                            remainingTime = LibreViewUploadInterval.currentInterval()
                        }

                        // start retry timer
                        retryTimer?.cancel()
                        retryTimer = AppTimer.Timeout(remainingTime * 1000, 0, this)
                    }
                } else {
                    // Trace from Idle: the first failure uses currentInterval and sets
                    // previousState to NotDetermined. OnTimeout then sets previousState to Retry,
                    // so a second failure calls nextInterval and the backoff grows.
                    var interval: Long = 0

                    if (previousState == LibreViewUploadState.Retry) {
                        interval = LibreViewUploadInterval.nextInterval()
                    } else {
                        interval = LibreViewUploadInterval.currentInterval()
                    }
                    previousState = if (previousState == LibreViewUploadState.Retry) LibreViewUploadState.Retry else LibreViewUploadState.NotDetermined
                    setStateValue(LibreViewUploadState.Retry)

                    // start retry timer
                    retryTimer?.cancel()
                    retryTimer = AppTimer.Timeout(interval * 1000, 0, this)
                }
            }
            LibreViewStateMachineEvent.InternetNotReachable -> {
                // The same fallback as for unreachable failures. In the Retry case, though, the
                // remaining interval is used as it is, with no fallback when it is 0.
                if (previousState == LibreViewUploadState.Pending || previousState == LibreViewUploadState.Idle || previousState == LibreViewUploadState.NotDetermined) {
                    previousState = LibreViewUploadState.NotDetermined
                    setStateValue(LibreViewUploadState.Pending)
                    return
                }

                if (previousState == LibreViewUploadState.Retry) {
                    previousState = LibreViewUploadState.NotDetermined
                    setStateValue(LibreViewUploadState.Retry)

                    val remainingTime = LibreViewUploadInterval.remainingTimeInterval()

                    // start retry timer
                    retryTimer?.cancel()
                    retryTimer = AppTimer.Timeout(remainingTime * 1000, 0, this)
                }

            }

            else -> {

                " \t${TAG} UPLOADING STATE - DEFAULT ${event.name} \n".log()
                // A null requestTime counts as 0 elapsed. Example: a request at 10,000 ms and now
                // 14,500 ms give 4,500, which is over 3000, so the upload restarts.
                val lastRequestTimeInterval =
                    AppClock.currentTimeMillis() - (requestTime ?: AppClock.currentTimeMillis())
                " \t${TAG} requestTime $requestTime \n".log()
                " \t${TAG} lastRequestTimeInterval $lastRequestTimeInterval \n".log()

                if (event == LibreViewStateMachineEvent.NewRecord && Math.abs(
                        lastRequestTimeInterval
                    ) > 3000
                ) {
                    " \t${TAG} LibreViewUploadState.Uploading \n".log()
                    setStateValue(LibreViewUploadState.Uploading)
                } else {

                    // a new record arriving while the last upload came from pending restarts the machine
                    if (previousState == LibreViewUploadState.Pending && event == LibreViewStateMachineEvent.NewRecord) {
                        " \t${TAG} Reset State Machine \n".log()
                        resetStateMachine()
                    }
                }
            }
        }
    }

    /**
     * True only when the stored preference value is non-zero, TimeUtils.elapsedSince for it is at
     * least 10, and SensorStatus.isSensorActive() returns true. A missing preference reads as 0
     * and gives false.
     */
    private fun canStopAfterSensorEnd(): Boolean {

        val statusTwentyTime =
            AppHelper.Builder().build().getLong("STATUS_TWENTY_PREF", 0)
        val diff = TimeUtils.elapsedSince(statusTwentyTime)
        if (statusTwentyTime != 0L && diff >= 10 && SensorStatus.isSensorActive()) {
            return true
        }
        return false
    }

    /**
     * Network return, app launch and sensor end always allow an immediate retry. NewRecord allows
     * one only once the remaining interval reaches 0, and falls through to false otherwise.
     */
    private fun canRetryUploadNow(event: LibreViewStateMachineEvent): Boolean {
        "\t canRetryUploadNow - failureReason: $uploadFailureReason \n".log()
        when (event) {
            LibreViewStateMachineEvent.InternetReachable, LibreViewStateMachineEvent.APPLaunch, LibreViewStateMachineEvent.SensorEnded -> return true
            LibreViewStateMachineEvent.NewRecord -> {
                val interval = LibreViewUploadInterval.remainingTimeInterval()
                if (interval == 0L) {
                    return true
                }
            }
            else -> return false
        }

        return false
    }
}
