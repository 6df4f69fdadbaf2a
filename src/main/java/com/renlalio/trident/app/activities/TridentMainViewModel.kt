package com.renlalio.trident.app.activities

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The main screen's state shared by its screens. */
class TridentMainViewModel : ViewModel() {

    /** True once the user was logged out. */
    val loggedOut = MutableLiveData(false)

    fun wasLoggedOut() = loggedOut.postValue(true)
}
