/*
 * A suspend lambda typed as a function of a CoroutineScope and a Continuation, whose invoke,
 * create and invokeSuspend bodies are native. The constructor turns the completion into an array
 * with one native call, then passes that array and this instance to another native call.
 */
package com.renlalio.trident.app.services.notificationReceivers

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

import ybwzfcmrim.Loader

internal class OnReceiveCoroutine(completion: Continuation<Any>?) :
    (CoroutineScope, Continuation<Any>) -> Any? {
    private var label: Int = 0

    init {
        `$ybwzfcmrim$E5e371f2c`(this, `$ybwzfcmrim$B5e371f2c`(completion))
    }

    external fun invokeSuspend(result: Any): Any?

    external fun create(value: Any?, completion: Continuation<*>): Continuation<Any>

    external override operator fun invoke(p1: CoroutineScope, p2: Continuation<Any>): Any?

    companion object {
        init {
            Loader.l(1830469698)
        }

        @JvmStatic
        private external fun `$ybwzfcmrim$B5e371f2c`(completion: Continuation<*>?): Array<Any?>

        @JvmStatic
        private external fun `$ybwzfcmrim$E5e371f2c`(target: Any, state: Any)
    }
}
