/*
 * Activation result that adds the sensor's activation time and wear duration to the base flag;
 * ServiceAdaptor builds it from the activated sensor with isActivated true.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3

import com.renlalio.trident.app.frameworks.mobileservices.MSActivationResponse
import java.util.Date

/** An activated sensor's activation time and wear duration (minutes). */
class MSLibre3ActivationResponse(
    isActivated: Boolean,
    private val activationTime: Date,
    private val wearDuration: Int,
) : MSActivationResponse(isActivated) {
    fun getActivationTime() = activationTime
    fun getWearDuration() = wearDuration
}
