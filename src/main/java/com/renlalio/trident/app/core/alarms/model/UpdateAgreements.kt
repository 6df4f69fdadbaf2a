/*
 * Holds one volatile stage, Idle at first, that tells any thread whether an agreements refresh is
 * running.
 */
package com.renlalio.trident.app.core.alarms.model

/** Whether an agreements refresh is running. */
object UpdateAgreements {

    enum class UpdateAgreementsStage { InProgress, Idle }

    @Volatile
    private var stage = UpdateAgreementsStage.Idle

    val isInProgress get() = stage == UpdateAgreementsStage.InProgress

    fun setUpdateAgreementsStage(stage: UpdateAgreementsStage) {
        this.stage = stage
    }
}
