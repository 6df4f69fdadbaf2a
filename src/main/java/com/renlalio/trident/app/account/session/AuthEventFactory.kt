package com.renlalio.trident.app.account.session

import com.renlalio.trident.app.agreements.data.ConsentObserver
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.services.numera.NumeraWebApi

/** Turns an authentication by the account service into the app's sign-in. */
object AuthEventFactory {

    /** A user authenticated; source says how ("authenticateUser"). */
    class AuthenticationEvent(val source: String, val loginInfo: AccountLoginInfo)

    fun createAuthenticationEvent(result: NumeraWebApi.AuthenticationResult, source: String) =
        AuthenticationEvent(source, AccountLoginInfo().apply {
            userToken = result.userToken
            accountId = result.accountId
            firstName = result.firstName
            lastName = result.lastName
            userName = result.userName
            email = result.email
            domainData = result.domainData
            consentInfo = result.consentInfo
        })

    /** Each authentication on the bus signs its account in and hands its consents on. */
    fun register(bus: EventBus, repository: AccountRepository, consentObserver: ConsentObserver) {
        bus.registerEvent(javaClass.name, AuthenticationEvent::class.java, false) { event ->
            event as AuthenticationEvent
            repository.setSignInType(event.source)
            repository.onSignIn(event.loginInfo)
            event.loginInfo.consentInfo?.let { consentObserver.onConsentUpdated(it) }
        }
    }
}
