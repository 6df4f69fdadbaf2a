package com.renlalio.trident.app.services.numera

import com.renlalio.trident.app.account.session.ConsentInfo
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** The account web service (Retrofit). */
interface NumeraWebApi {

    @POST("auth/login")
    suspend fun authenticateUser(@HeaderMap headers: Map<String, String>, @Body parameters: AuthenticateParameters): AuthenticateResponse

    /** Deletes the account of the token in the headers; the password confirms it. */
    @POST("account/delete")
    suspend fun deleteAccount(@HeaderMap headers: Map<String, String>, @Body parameters: DeleteAccountParameters): AuthenticateResponse

    class DeleteAccountParameters(val password: String)

    class AuthenticateParameters {
        var domain: String? = null
        var gatewayType: String? = null
        var userName: String? = null
        var password: String? = null
        var applicationId: String? = null
        var setDevice = false
        var appCultureCode: String? = null
    }

    /** The signed-in account, with the token for later requests. */
    class AuthenticationResult(
        val userToken: String?,
        val accountId: String?,
        val firstName: String?,
        val lastName: String?,
        val userName: String?,
        val email: String?,
        val domainData: String?,
        val consentInfo: ConsentInfo?,
    )

    /** status 0 (with a result for a sign-in), or another status with an error. */
    class AuthenticateResponse(val status: Int, val result: AuthenticationResult?, val error: Error?) {
        class Error(val message: String?)
    }
}
