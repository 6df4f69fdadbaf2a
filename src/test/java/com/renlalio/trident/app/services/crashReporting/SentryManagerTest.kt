/*
 * Checks that an app event logged as a non-fatal reaches the crash reporter as an exception
 * carrying the event key, with the bundle's entries and the key attached as breadcrumbs. The DSN
 * is stored as runtime config pointing at a local stub server before reporting is enabled. A
 * beforeSend hook then captures events in memory and drops them by returning null, so nothing
 * leaves the test.
 */
package com.renlalio.trident.app.services.crashReporting

import android.os.Bundle
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.glucose.ConfigScope
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LocalServer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SentryManagerTest {

    @Test
    fun eventIsReportedAsANonFatalWithItsKey() {
        LocalServer().use { server ->
            AppConfigDao.setConfig("SentryDsn", 0, server.url("/1").replace("://", "://public@"), ConfigScope.RUNTIME)
            SentryManager.setSentryEnabled(true)
            try {
                val options = Sentry.getCurrentScopes().options
                assertEquals(server.url("/1").replace("://", "://public@"), options.dsn)
                val sent = CopyOnWriteArrayList<SentryEvent>()
                // Returning null discards each event after it is recorded, and the copy-on-write
                // list lets the callback add from any thread.
                options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> sent += event; null }

                SentryManager.logEventAsNonFatalException("sensor_scan_failed", Bundle().apply { putString("screen", "home") })

                val event = sent.single()
                assertEquals("sensor_scan_failed", event.throwable!!.message)
                val crumbs = event.breadcrumbs!!.map { it.message }
                // The bundle entry "screen" with the value "home" becomes the breadcrumb "screen
                // home", and the key becomes "event_key sensor_scan_failed". The list is printed
                // as the failure message.
                assertTrue(crumbs.toString(), "screen home" in crumbs && "event_key sensor_scan_failed" in crumbs)
            } finally {
                // Closing resets the global SDK so later tests don't inherit this DSN or hook.
                Sentry.close()
            }
        }
    }
}
