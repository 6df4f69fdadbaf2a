package com.renlalio.trident.app.agreements.data

import com.renlalio.trident.app.account.session.ConsentInfo

/** Told of the consents that the account service holds for the account. */
interface ConsentObserver {
    fun onConsentUpdated(consentsStatus: ConsentInfo)
}
