/*
 * Authenticates the username and password from a credential form against the Numera web API and
 * reports progress as a cold Flow of ValidationResult values. Each collection emits Loading first.
 * It then builds the authentication parameters from the startup system configuration, the app
 * locale string and the application id, and calls authenticateUser with the API headers. Exactly
 * one Error or Success follows Loading. On success, an authentication event is sent on the
 * bootstrapper event bus.
 */
package com.renlalio.trident.app.auth.validation

import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.SystemConfiguration
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.account.session.AuthEventFactory
import com.renlalio.trident.app.ui.account.session.credentials.CredentialForm
import com.renlalio.trident.app.configuration.startup.manager.StartUpManager
import com.renlalio.trident.app.util.AppHelper
import com.freestylelibre3.app.us.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Implements password validation (authentication) of the user against the Numera web API.
 */
class PasswordValidationHandler(
    val serviceDirectory: ServiceDirectory
) {

    /**
     * Collectors always see Loading first; an Error carries the message to display.
     */
    sealed class ValidationResult {
        object Loading : ValidationResult()
        object Success : ValidationResult()
        class Error(val errorMessage: String) : ValidationResult()
    }

    private val application: TridentMainApplication = serviceDirectory.application
    private val startupManager: StartUpManager = StartUpManager

    /**
     * Wraps the authentication result in an event tagged "authenticateUser" and posts it on the
     * shared event bus.
     */
    private fun postAuthenticationEvent(result: NumeraWebApi.AuthenticationResult) {
        val loginInfo =
            AuthEventFactory.createAuthenticationEvent(result, "authenticateUser")
        Bootstrapper.eventBus.sendEvent(loginInfo)
    }

    fun validate(credentialForm: CredentialForm): Flow<ValidationResult> = flow {

        emit(ValidationResult.Loading)

        // The configuration may be absent, in which case domain and gateway are sent as null.
        val systemConfiguration: SystemConfiguration? = startupManager.systemConfiguration
        val domain = systemConfiguration?.newYuDomain
        val gatewayType = systemConfiguration?.newYuGateway

        val appLocale = application.getString(R.string.appLocale)
        val applicationId = AppHelper.getApplicationId()

        val authParameters = NumeraWebApi.AuthenticateParameters().apply {
            this.domain = domain
            this.gatewayType = gatewayType
            this.userName = credentialForm.userName
            this.password = credentialForm.password
            this.applicationId = applicationId
            setDevice = false
            appCultureCode = appLocale
        }

        val apiHeaders = NumeraApiUtil.getNumeraApiHeaders()
        // Any exception from the call is logged here and turned into an Error emission below, so
        // the flow does not end with an exception.
        val result = runCatching {
            serviceDirectory.numeraWebApi().authenticateUser(apiHeaders, authParameters)
        }.onFailure { throwable ->
            throwable.printStackTrace()
        }

        // When no message can be extracted, the fixed fallback text is used. The return stops the
        // flow so that no Success follows.
        result.exceptionOrNull()?.let { throwable ->
            val errorMessage = AppHelper.extractErrorMessage(throwable)
                ?: "Authorization Unknown Error"
            emit(ValidationResult.Error(errorMessage))
            return@flow
        }

        // This cannot throw, because the failure case has already returned.
        val webApiResponse = result.getOrThrow()
        val authResult = webApiResponse.result
        // A response without a result is reported through getErrorMessage. A result without a
        // userToken also counts as a failure.
        if (authResult == null) {
            emit(ValidationResult.Error(NumeraApiUtil.getErrorMessage(webApiResponse)))
        } else if (authResult.userToken == null) {
            emit(ValidationResult.Error("Unexpected userToken = null"))
        } else {
            // Success is emitted before the event is posted.
            emit(ValidationResult.Success)
            postAuthenticationEvent(authResult)
        }
    }
}
