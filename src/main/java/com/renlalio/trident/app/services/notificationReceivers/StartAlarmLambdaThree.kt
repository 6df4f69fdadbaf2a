/*
 * A singleton zero-argument lambda whose invoke is native. Its initializer calls Loader.l, passes
 * a natively built array and this object to another native call, and then runs a native
 * initializer.
 */
package com.renlalio.trident.app.services.notificationReceivers

import kotlin.jvm.internal.Lambda

import ybwzfcmrim.Loader

internal object StartAlarmLambdaThree : Lambda<Any>(0), () -> Any {
    init {
        Loader.l(-919134170)
        `$ybwzfcmrim$E94990ec0`(this, `$ybwzfcmrim$B94990ec0`())
        `$ybwzfcmrim$COI`()
    }

    @JvmStatic
    private external fun `$ybwzfcmrim$B94990ec0`(): Array<Any?>

    @JvmStatic
    private external fun `$ybwzfcmrim$COI`()

    @JvmStatic
    private external fun `$ybwzfcmrim$E94990ec0`(target: Any, state: Any)

    external override fun invoke(): Any
}
