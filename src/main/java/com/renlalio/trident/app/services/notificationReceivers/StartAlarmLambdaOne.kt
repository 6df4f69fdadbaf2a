/*
 * A zero-argument lambda whose invoke is native. The constructor packs isExactAlarmsEnabled into
 * an array with one native call, then passes that array and this instance to another native call.
 */
package com.renlalio.trident.app.services.notificationReceivers

import kotlin.jvm.internal.Lambda

import ybwzfcmrim.Loader

internal class StartAlarmLambdaOne(private val isExactAlarmsEnabled: Boolean) : Lambda<Any>(0), () -> Any {
    init {
        `$ybwzfcmrim$E947ce036`(this, `$ybwzfcmrim$B947ce036`(isExactAlarmsEnabled))
    }

    external override fun invoke(): Any

    companion object {
        init {
            Loader.l(2138856933)
        }

        @JvmStatic
        private external fun `$ybwzfcmrim$B947ce036`(isExactAlarmsEnabled: Boolean): Array<Any?>

        @JvmStatic
        private external fun `$ybwzfcmrim$E947ce036`(target: Any, state: Any)
    }
}
