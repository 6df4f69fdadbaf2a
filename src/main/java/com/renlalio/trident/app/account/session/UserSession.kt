package com.renlalio.trident.app.account.session

/** The signed-in user's session, as the account manager keeps it. */
object UserSession {

    fun setCurrentUser(user: AccountLoginInfo?) = AccountManager.setAccountLoginInfo(user)

    /** The session's token is dropped and no account mode is left. */
    fun clearSession() {
        AccountManager.accountId = null
        AccountManager.setUserAccountMode(null)
    }

    /** The session ends: its acceptance of the agreements no longer stands. */
    fun stopSession() = AccountManager.setUserAcceptedAgreements(false)
}
