package com.renlalio.trident.app.ui.common

import androidx.lifecycle.MutableLiveData

/** LiveData for one-off UI events; post hands a value on from any thread. */
class LiveEvent<T> : MutableLiveData<T>() {

    fun post(value: T) = postValue(value)
}
