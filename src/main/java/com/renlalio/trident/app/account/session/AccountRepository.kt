package com.renlalio.trident.app.account.session

/** Where a sign-in is recorded: the account manager. */
interface AccountRepository {
    fun setSignInType(source: String)
    fun onSignIn(accountLoginInfo: AccountLoginInfo)
    fun getDomainDataSignInAccount(): DomainData?
    fun isDomainDataValid(): Boolean
}
