package com.renlalio.trident.app.settings.limits

import androidx.lifecycle.ViewModel
import com.renlalio.trident.app.startup.Bootstrapper

/**
 * Exposes the account state of the account manager.
 */
class AccountStatusViewModel : ViewModel() {

    /**
     * The manager is fetched once at construction, and both methods below query that same
     * instance.
     */
    private val libreAccountManager = Bootstrapper.getAccountManager()

    /**
     * Returns whether an account user is logged in.
     */
    fun isLoggedIn() = libreAccountManager.hasAccountUser()

    /**
     * Returns whether the account user is signed in.
     */
    fun isAccountReady() = libreAccountManager.isAccountUserSignedIn()
}
