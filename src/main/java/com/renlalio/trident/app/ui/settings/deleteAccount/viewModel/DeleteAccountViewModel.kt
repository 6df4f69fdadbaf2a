/*
 * Drives the delete-account screen: deleteAccount posts Loading, calls the account service's
 * delete endpoint on viewModelScope, then posts either ShowDeleteConfirmation or ShowError, each
 * wrapped in an Event on events.
 */
package com.renlalio.trident.app.ui.settings.deleteAccount.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.account.session.AccountManager
import com.renlalio.trident.app.services.numera.NumeraApiUtil
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.util.AppHelper
import kotlinx.coroutines.launch

/** Deletes the signed-in account on the account service. */
class DeleteAccountViewModel : ViewModel() {

    sealed class State {
        object Loading : State()
        object ShowDeleteConfirmation : State()
        class ShowError(val message: String?, val code: Int) : State()
    }

    private val state = MutableLiveData<Event<State>>()
    val events: LiveData<Event<State>> = state

    fun deleteAccount(password: String) {
        state.value = Event(State.Loading)
        viewModelScope.launch {
            // An exception from the call becomes a failed result instead of escaping the
            // coroutine.
            val result = runCatching {
                // The headers are the product header plus the user's token; with no login info the
                // token is sent as an empty string.
                Bootstrapper.services().numeraWebApi().deleteAccount(
                    NumeraApiUtil.getNumeraApiHeaders() + ("token" to AccountManager.getAccountLoginInfo()?.userToken.orEmpty()),
                    NumeraWebApi.DeleteAccountParameters(password),
                )
            }
            val response = result.getOrNull()
            state.value = Event(when {
                // A thrown call shows its extracted message with code -1; a non-zero status shows
                // the service's message and that status.
                response == null -> State.ShowError(result.exceptionOrNull()?.let { AppHelper.extractErrorMessage(it) }, -1)
                response.status == 0 -> State.ShowDeleteConfirmation
                else -> State.ShowError(response.error?.message, response.status)
            })
        }
    }
}
