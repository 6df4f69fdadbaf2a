package com.renlalio.trident.app.ui.common

/** Something that happened, handed to observers through LiveData. */
class Event<T>(private val content: T) {
    fun getContent(): T = content
}
