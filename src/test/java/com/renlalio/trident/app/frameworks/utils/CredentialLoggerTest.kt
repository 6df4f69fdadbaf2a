/*
 * Checks that CredentialLogger writes only warnings and errors, under its LOGGING_PREFIX tag;
 * debug and info calls leave no entry. An error logged from an exception takes the exception's
 * message as its text and carries the exception itself.
 */
package com.renlalio.trident.app.frameworks.utils

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CredentialLoggerTest {

    @Test
    fun onlyErrorsAndWarningsReachTheLogUnderThePrefix() {
        // ShadowLog keeps entries from earlier work in the process, so it is cleared first.
        ShadowLog.clear()
        CredentialLogger.debug("token refreshed")
        CredentialLogger.info("moving credentials")
        CredentialLogger.warn("old store is empty")
        CredentialLogger.error("move failed")
        CredentialLogger.error(IllegalStateException("store locked"))

        val logs = ShadowLog.getLogsForTag(CredentialLogger.LOGGING_PREFIX)
        assertEquals(listOf(Log.WARN, Log.ERROR, Log.ERROR), logs.map { it.type })
        assertEquals(listOf("old store is empty", "move failed", "store locked"), logs.map { it.msg })
        assertEquals("store locked", logs.last().throwable.message)
    }
}
