package com.renlalio.trident.app.frameworks.stateflowcontroller

import kotlinx.coroutines.R0
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.Y_2
import kotlinx.coroutines.h_2
import kotlinx.coroutines.o0_2

object AFCHelper {
    val TAG: String = AFCHelper::class.java.name

    /**
     * Stops the state controller: ends the currently active activity and
     * suspends all activities of the controller. Waits at most one second
     * for this to finish and returns true if the controller was stopped.
     */
    @Synchronized
    fun stop(logger:String, controller: ActivityFlowController?, mDefinitionFile:String?, mCurrentState: FlowControllerState, mCurrentActivity: StateActivity?): Boolean {
        // Stays false unless the block reaches the assignment below.
        var result = false
        h_2.d(o0_2, Y_2.b()) {
            result =
                h_2.g(
                    Y_2.b()) {
                    try {
                        R0.c(1000) {
                            // Already stopped: nothing is done and the result stays false.
                            if (mCurrentState != FlowControllerState.STATE_STOPPED) {
                                // If there is a current activity tell it to end.
                                if (mCurrentActivity != null && controller != null) {
                                    mCurrentActivity.end(controller)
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
            h_2.f {
                it.join()
            }
        }.apply {
            return result
        }

    }
}
