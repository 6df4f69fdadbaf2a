package com.renlalio.trident.app.services.numera

import com.renlalio.trident.app.util.AppHelper

/** Headers and error texts of the account web service. */
object NumeraApiUtil {

    fun getNumeraApiHeaders(): Map<String, String> = mapOf("product" to AppHelper.getApplicationId())

    fun getErrorMessage(response: NumeraWebApi.AuthenticateResponse): String =
        response.error?.message ?: "Authorization error ${response.status}"
}
