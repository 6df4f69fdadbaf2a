/*
 * Runs the config download worker directly against a local HTTPS stub and checks both outcomes. On
 * success, the JSON's allowed events, traits and session timeout land in BrazeConfigList, and the
 * SDK is restarted with the new timeout. If the server is unavailable, the work fails and a retry
 * job is enqueued under a tag. Before each test, WorkManager is initialised with a synchronous
 * executor, and the base URL and API key are stored as runtime config for the worker to read.
 */
package com.renlalio.trident.app.services.labeling

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.glucose.ConfigScope
import com.renlalio.trident.app.startup.Bootstrapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LocalServer

@RunWith(RobolectricTestRunner::class)
class DownloadBrazeConfigTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = LocalServer(https = true)

    @Before
    fun setUp() {
        // A synchronous executor makes the state of enqueued work visible at once, without
        // waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AppConfigDao.setConfig("LabelingUrl", 0, server.url("/"), ConfigScope.RUNTIME)
        AppConfigDao.setConfig("AppMessagingApiKey", 0, "app-key", ConfigScope.RUNTIME)
    }

    /**
     * Builds the worker outside WorkManager and calls doWork on the test thread, so its Result can
     * be compared directly.
     */
    private fun download() = runBlocking { TestListenableWorkerBuilder<DownloadBrazeConfig>(context).build().doWork() }

    @Test
    fun allowListIsStoredAndTheSdkReconfigured() {
        // The worker fetches this path under the LabelingUrl base stored in setUp.
        server.files["/Android/Labeling/braze_config.json"] =
            """{"sessionTimeoutMinutes":15,"allowedEvents":["sensor_started","alarm_seen"],"allowedTraits":["country"]}"""

        assertEquals(ListenableWorker.Result.success(), download())
        assertEquals(listOf("sensor_started", "alarm_seen"), BrazeConfigList.getAllowedEventsList())
        assertEquals(listOf("country"), BrazeConfigList.getAllowedTraitsList())
        // The timeout in the JSON is read as whole minutes, so 15 stays 15.
        assertEquals(15, BrazeConfigList.getSessionTimeout())
        // Braze was restarted with the new timeout, which the app records
        assertEquals(15, Bootstrapper.sharedPreferences().getInt("braze_timeout", 0))
        // Clearing empties the stored lists, so later tests start without this allow-list.
        BrazeConfigList.clearWhiteList()
        assertEquals(emptyList<String>(), BrazeConfigList.getAllowedTraitsList())
        server.close()
    }

    @Test
    fun serverErrorFailsTheWorkAndSchedulesARetry() {
        server.available = false
        // The worker returns failure rather than retry, and the retry is scheduled separately as a
        // tagged job with a fixed 60-second delay.
        assertEquals(ListenableWorker.Result.failure(), download())
        assertEquals(60L, DownloadBrazeConfig.retryDelaySeconds)
        // The retry job must be the only work under this tag, and it waits in ENQUEUED until its
        // delay passes.
        val retry = WorkManager.getInstance(context).getWorkInfosByTag("download_braze_config_job_tag").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, retry.state)
        server.close()
    }
}
