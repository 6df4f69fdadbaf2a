/*
 * A singleton zero-argument lambda whose invoke is native. Its initializer calls Loader.l, passes
 * a natively built array and this object to another native call, and then runs a native
 * initializer.
 */
package com.renlalio.trident.app.services.notificationReceivers

import kotlin.jvm.internal.Lambda

import ybwzfcmrim.Loader

internal object StartAlarmLambdaTwo : Lambda<Any>(0), () -> Any {
    init {
        Loader.l(-200109320)
        `$ybwzfcmrim$E948af73f`(this, `$ybwzfcmrim$B948af73f`())
        `$ybwzfcmrim$COI`()
    }

    @JvmStatic
    private external fun `$ybwzfcmrim$B948af73f`(): Array<Any?>

    @JvmStatic
    private external fun `$ybwzfcmrim$COI`()

    @JvmStatic
    private external fun `$ybwzfcmrim$E948af73f`(target: Any, state: Any)

    external override fun invoke(): Any
}
