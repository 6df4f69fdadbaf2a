/*
 * Reports app events to Sentry as non-fatal exceptions. Each non-null bundle entry becomes a
 * breadcrumb, followed by a summary breadcrumb and the captured exception. Sentry starts only when
 * setSentryEnabled(true) is called, and passing false does nothing here.
 */
package com.renlalio.trident.app.services.crashReporting

import android.os.Bundle
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.util.AppConfigUtils
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid

object SentryManager {

    private val TAG = SentryManager::class.java.simpleName

    private fun logNonFatalException(exception: Exception, data: Bundle?) {
        // A null bundle skips the per-key breadcrumbs, and the summary breadcrumb then shows the
        // data as null.
        data?.keySet()?.forEach { key ->
            val value = data.get(key)
            if (value != null) {
                Sentry.addBreadcrumb("$key $value")
            }
        }
        Sentry.addBreadcrumb("\n Exception: $exception \n Data: $data")
        Sentry.captureException(exception)
    }

    fun logEventAsNonFatalException(key: String, data: Bundle?) {
        // The key is also stored in the bundle under "event_key". With a null bundle, only the
        // exception message carries it.
        data?.putString("event_key", key)
        logNonFatalException(Exception(key), data)
    }

    fun setSentryEnabled(enable: Boolean) {
        if (enable) {
            SentryAndroid.init(TridentMainApplication.appContext()) { options ->
                options.setDsn(AppConfigUtils.sentryDsn())
            }
        }
    }
}
