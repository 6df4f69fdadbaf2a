/*
 * Holds the coroutine body that BleConnectRetryReceiver.onReceive launches; its create, invoke and
 * invokeSuspend are implemented as native methods. The array that the public constructor obtains
 * is kept, and the init block passes it, together with the new instance, to a second native
 * method. The companion's Loader call runs when the class is initialized, before any instance is
 * built.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.renlalio.trident.app.services.clock

import android.content.Intent
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import ybwzfcmrim.Loader
import ybwzfcmrim.Value

@DebugMetadata(c = "com.renlalio.trident.app.services.clock.BleConnectRetryReceiver\$onReceive\$1", f = "BleConnectRetryReceiver.kt", l = [], m = "invokeSuspend")
internal class `BleConnectRetryReceiver$onReceive$1` private constructor(
    private val `$intent`: Intent,
    os: Array<Any?>
) : SuspendLambda((os[1] as Value).i, os[2] as Continuation<Any?>?),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    // Arity and completion for the super call come from the native loader
    internal constructor(
        intent: Intent,
        continuation: Continuation<*>?
    ) : this(intent, `$ybwzfcmrim$Bd342a9ce`(intent, continuation))

    private var label = 0
    companion object {
        init {
            Loader.l(-685918484)
        }

        @JvmStatic
        private external fun `$ybwzfcmrim$Ed342a9ce`(p0: Any?, p1: Any?)
        @JvmStatic
        private external fun `$ybwzfcmrim$Bd342a9ce`(intent: Intent, continuation: Continuation<*>?): Array<Any?>
    }

    external override fun create(p0: Any?, p1: Continuation<*>): Continuation<Unit>

    external override fun invoke(p0: CoroutineScope, p1: Continuation<Unit>): Any?

    public external override fun invokeSuspend(p0: Result<Any?>): Any?

    init {
        `$ybwzfcmrim$Ed342a9ce`(this, os)
    }
}
