package com.renlalio.trident.app.frameworks.stateflowcontroller

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object AFCHelper {
    val TAG: String = AFCHelper::class.java.name

    /**
     * Stops the state controller: ends the currently active activity and
     * suspends all activities of the controller. Waits at most one second
     * for this to finish and returns true if the controller was stopped.
     */
    @Synchronized
    fun stop(logger:String, controller: ActivityFlowController?, definitionFile:String?, currentState: FlowControllerState, currentActivity: StateActivity?): Boolean {
        // Stays false unless the block reaches the assignment below.
        var result = false
        GlobalScope.launch(Dispatchers.IO) {
            result =
                withContext(
                    Dispatchers.IO) {
                    try {
                        withTimeout(1000) {
                            // Already stopped: nothing is done and the result stays false.
                            if (currentState != FlowControllerState.STATE_STOPPED) {
                                // If there is a current activity tell it to end.
                                if (currentActivity != null && controller != null) {
                                    currentActivity.end(controller)
                                }

                                // Suspend all activities of the controller.
                                controller?.suspendAll()

                                // Set even when controller is null and nothing was ended or
                                // suspended, so true only means the state was not STATE_STOPPED.
                                result = true
                            }
                        }
                    } catch (e: TimeoutCancellationException) {
                        // Not stopped in time; the result stays as set so far.
                    }
                    result
                }
        }.also {
            // Result is read only after join returns, so the block's assignment is seen.
            runBlocking {
                it.join()
            }
        }.apply {
            return result
        }

    }
}
