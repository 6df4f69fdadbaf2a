package com.renlalio.trident.app.util

import android.content.SharedPreferences
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.startup.Bootstrapper
import java.util.UUID

/** Reads the app's shared preferences. */
class AppHelper private constructor(private val preferences: SharedPreferences) {

    class Builder {
        fun build() = AppHelper(Bootstrapper.sharedPreferences())
    }

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    companion object {
        fun getApplicationId(): String = TridentMainApplication.instance.packageName

        /** Heads the app's log lines: the app and its version. */
        fun getLogPrefix(): String = TridentMainApplication.instance.let {
            "[${it.packageName} ${it.packageManager.getPackageInfo(it.packageName, 0).versionName}]"
        }

        fun extractErrorMessage(throwable: Throwable): String? = throwable.message

        /** The same account always gives the same receiver id. */
        fun receiverIdFromAccount(accountId: String): String = UUID.nameUUIDFromBytes(accountId.toByteArray()).toString()

        fun newReceiverId(): String = UUID.randomUUID().toString()
    }
}
