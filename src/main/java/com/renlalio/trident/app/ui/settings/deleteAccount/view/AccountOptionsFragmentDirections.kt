package com.renlalio.trident.app.ui.settings.deleteAccount.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.freestylelibre3.app.us.R

/** The navigation graph's actions from the account options screen. */
class AccountOptionsFragmentDirections private constructor() {
    companion object {
        fun actionToSignOut(): NavDirections = ActionOnlyNavDirections(R.id.actionToSignOut)
        fun actionToDeleteAccount(): NavDirections = ActionOnlyNavDirections(R.id.actionToDeleteAccount)
    }
}

/** The navigation graph's actions from the delete-account screen. */
class DeleteAccountFragmentDirections private constructor() {
    companion object {
        fun actionDeleteAccountConfirm(): NavDirections = ActionOnlyNavDirections(R.id.actionDeleteAccountConfirm)
    }
}
