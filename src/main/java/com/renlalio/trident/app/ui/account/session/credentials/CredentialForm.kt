package com.renlalio.trident.app.ui.account.session.credentials

/** What the user typed to sign in. */
data class CredentialForm(val userName: String, val password: String)
