package com.renlalio.trident.app.frameworks.stateflowcontroller

/** Runs a flow's activities, state by state. */
interface ActivityFlowController {
    /** Suspends every activity of the flow. */
    fun suspendAll()
}

/** One activity of a flow. */
interface StateActivity {
    fun end(controller: ActivityFlowController)
}

enum class FlowControllerState { STATE_RUNNING, STATE_STOPPED }
