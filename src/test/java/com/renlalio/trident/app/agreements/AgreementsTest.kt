/*
 * Checks the agreement documents (terms of use, privacy notice and phone warnings).
 * checkAgreements fetches each document's version and HTML page, caches the page to a file, and
 * marks the document updated when it is not the accepted version. The alarms set at application
 * start rerun that check and a config download. Both tests run against a local HTTPS server,
 * reached through the LabelingUrl config key, whose file map serves /Agreement/<type>/version and
 * /Agreement/<type>/en-US.html.
 */
package com.renlalio.trident.app.agreements

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.renlalio.trident.app.agreements.data.AgreementsManager
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.services.labeling.LabelingUtil
import com.renlalio.trident.app.services.notificationReceivers.BrazeConfigReceiver
import com.renlalio.trident.app.services.notificationReceivers.CheckAgreementsReceiver
import com.renlalio.trident.app.services.notificationReceivers.PeriodicTaskReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LocalServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AgreementsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun agreementsAreFetchedCachedAndAccepted() = LocalServer(https = true).use { server ->
        AppConfig.loadConfigRuntime("LabelingUrl", server.url("/"))
        for ((type, text) in mapOf("terms_of_use" to "Terms", "privacy_notice" to "Privacy", "phone_warnings" to "Warnings")) {
            server.files["/Agreement/$type/version"] = "2"
            server.files["/Agreement/$type/en-US.html"] = "<p>$text 2</p>"
        }
        // The accepted privacy-notice version matches the server's 2, so that document should come
        // back as not updated.
        LabelingUtil.setAgreementPnVersion("2")

        // Blocks until every document is fetched; the info objects read below are set by this
        // call.
        runBlocking { AgreementsManager.checkAgreements() }
        val terms = AgreementsManager.termsOfUseAgreementInfo!!
        // The info's path points to the cached copy of the downloaded page.
        assertEquals("<p>Terms 2</p>", File(terms.path).readText())
        // not yet accepted: updated; the accepted privacy notice is not
        assertTrue(AgreementsManager.termsOfUseAgreementUpdate)
        assertFalse(AgreementsManager.privacyNoticeAgreementInfo!!.updated)
        assertTrue(AgreementsManager.agreementsUpdatedDate > 0)

        // Accepting takes three steps: recording the accepted version, setting the flag and
        // updating the notice date. The cached path must then still be the one that was
        // downloaded.
        LabelingUtil.setAgreementTouVersion(terms.version)
        AgreementsManager.termsOfUseAccepted = true
        AgreementsManager.updateTermsOfUseNoticeDate()
        assertEquals(terms.path, runBlocking { AgreementsManager.getCachedTermsOfUsePath() })
        assertEquals(true, AgreementsManager.termsOfUseAccepted)
    }

    @Test
    fun startSchedulesThePeriodicTasksWhichRefreshOnlyWhenDue() = LocalServer(https = true).use { server ->
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        // Finds the scheduled alarm whose PendingIntent targets the given receiver class, or
        // returns null if there is none.
        fun alarmFor(receiver: Class<*>) = shadowOf(alarmManager).scheduledAlarms
            .firstOrNull { shadowOf(it.operation).savedIntent.component!!.className == receiver.name }
        // Nothing in the test schedules this alarm; it was set when the application started, to
        // repeat daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarmFor(BrazeConfigReceiver::class.java)!!.interval)
        // after a restart of the phone the periodic task is set again
        alarmManager.cancel(alarmFor(PeriodicTaskReceiver::class.java)!!.operation!!)
        // A boot broadcast to CheckAgreementsReceiver must set the hourly periodic alarm again.
        CheckAgreementsReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(AlarmManager.INTERVAL_HOUR, alarmFor(PeriodicTaskReceiver::class.java)!!.interval)

        AppConfig.loadConfigRuntime("LabelingUrl", server.url("/"))
        for (type in listOf("terms_of_use", "privacy_notice", "phone_warnings")) {
            server.files["/Agreement/$type/version"] = "5"
            server.files["/Agreement/$type/en-US.html"] = "<p>$type</p>"
        }
        // A refresh date of now means the periodic task must skip the download. The one-second
        // sleep gives a refresh that started wrongly time to show itself.
        AgreementsManager.agreementsUpdatedDate = System.currentTimeMillis()
        PeriodicTaskReceiver().onReceive(context, Intent())
        Thread.sleep(1000)
        assertFalse(AgreementsManager.termsOfUseAgreementInfo?.version == "5")

        // Setting the date 25 hours back (90,000,000 ms) makes the refresh due. The poll then
        // waits up to about 5 s for version 5 to arrive.
        AgreementsManager.agreementsUpdatedDate = System.currentTimeMillis() - 25 * 3600 * 1000L
        PeriodicTaskReceiver().onReceive(context, Intent())
        repeat(50) { if (AgreementsManager.termsOfUseAgreementInfo?.version != "5") Thread.sleep(100) }
        assertEquals("5", AgreementsManager.termsOfUseAgreementInfo?.version)

        // the Braze receiver has the allow-list downloaded
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The synchronous executor runs enqueued work on the calling thread, so the tagged job
        // exists by the time onReceive returns.
        BrazeConfigReceiver().onReceive(context, Intent())
        // (the download may already have failed against this server and queued its retry)
        assertFalse(WorkManager.getInstance(context).getWorkInfosByTag("download_braze_config_job_tag").get().isEmpty())
    }
}
