/*
 * Downloads a Braze configuration list from the labeling service in a background WorkManager job,
 * and reconfigures and restarts the Braze client when the list's session timeout differs from the
 * stored one. scheduleJob starts a fresh job, and doWork fetches and applies the list. If doWork
 * fails while online, scheduleRetry enqueues a delayed replacement job, using a doubling delay
 * kept in the shared companion field retryDelaySeconds. initializeBraze saves the new timeout
 * under "braze_timeout", and later runs of doWork read it back to tell whether the timeout has
 * changed.
 */
package com.renlalio.trident.app.services.labeling

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreViewBrazeSettings
import com.renlalio.trident.app.util.AppConfigUtils
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class DownloadBrazeConfig(public var context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    companion object {
        /**
         * Every request from this class carries this tag so that cancelAllWorkByTag can replace a
         * pending one; it is also used as the log tag.
         */
        private const val TAG = "download_braze_config_job_tag"
        /**
         * Delay in seconds of the last scheduled retry. It lives in the companion so it persists
         * across worker instances within the process, and 0 means the backoff chain starts over.
         */
        @JvmStatic
        var retryDelaySeconds = 0L

        @JvmStatic
        fun scheduleJob(context: Context) {
            // Resetting here means the first failure after a fresh schedule waits 60 seconds
            // again.
            retryDelaySeconds = 0L
            val workManager = WorkManager.getInstance(context)
            // Cancelling before enqueueing leaves at most one job with this tag queued.
            workManager.cancelAllWorkByTag(TAG)
            val downloadWork = OneTimeWorkRequest.Builder(DownloadBrazeConfig::class.java)
                    .addTag(TAG)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                    .build()
            workManager.enqueue(downloadWork)
        }

        private fun scheduleRetry(context: Context) {
            // Delays run 60, 120, 240, 480, 960, 1920, then 3840 is capped to 3600 and stays at
            // 3600 for every further retry.
            retryDelaySeconds = if (retryDelaySeconds == 0L)
                60L // start with sixty seconds
            else {
                var retvalSeconds = retryDelaySeconds * 2 // exponential backoff by a factor of 2
                if (retvalSeconds > 60L * 60L)
                    retvalSeconds = 60L * 60L //max an hour
                retvalSeconds
            }
            Log.d(TAG, "[Braze] ReScheduling Braze whitelist download job, retryDelaySeconds: $retryDelaySeconds")
            val workManager = WorkManager.getInstance(context)
            workManager.cancelAllWorkByTag(TAG)
            val downloadWork = OneTimeWorkRequest.Builder(DownloadBrazeConfig::class.java)
                    .addTag(TAG)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                    .setInitialDelay(retryDelaySeconds, TimeUnit.SECONDS)
                    .build()
            workManager.enqueue(downloadWork)
        }

        fun initializeBraze(sessionTimeout: Int) {
            val brazeClient = TridentMainApplication.brazeSdk
            val instance = TridentMainApplication.application
            // The existing client is shut down first; configure and restart below run only when a
            // client exists.
            if (brazeClient != null)
                brazeClient.shutdown()
            val appMessagingApiKey = AppConfigUtils.getAppMessagingApiKey(instance)
            val appMessagingEndPoint = AppConfigUtils.getAppMessagingEndpoint(instance)

            Log.d(TAG, "[Braze] AppMessagingAPIKey set: ${!appMessagingApiKey.isNullOrEmpty()}")
            Log.d(TAG, "[Braze] AppMessagingSDKEndPoint $appMessagingEndPoint")
            Log.d(TAG, "[Braze] SessionTimeout value updated to: $sessionTimeout")
            // doWork compares this stored value with the server value, so the same timeout does
            // not trigger reinitialization twice.
            Bootstrapper.sharedPreferences().edit().putInt("braze_timeout", sessionTimeout).apply()
            val countryCode = AppConfigUtils.countryCode
            // Country codes LU and DK select a separate sender id.
            val senderId =
                if (countryCode == "LU" || countryCode == "DK")
                    "YOUR_FCM_SENDER_ID_LU_DK"
                else
                    "YOUR_FCM_SENDER_ID"

            brazeClient?.configure(
                    senderId,
                    appMessagingApiKey,
                    appMessagingEndPoint,
                    LibreViewBrazeSettings.brazeConfig,
                    sessionTimeout,
                    true,
                    true,
                    false)
            brazeClient?.restart()

            // Re-registers in-app message event subscription for the application after the client
            // restarts.
            val instanceIAMManager = BrazeInAppMessageManager.getInstance()
            instanceIAMManager.ensureSubscribedToInAppMessageEvents(instance)
        }
    }

    private val className: String = DownloadBrazeConfig::class.java.name

    override suspend fun doWork(): Result = coroutineScope {
        val labelingService = Bootstrapper.services().labelingService

        // Connectivity is sampled once, before the download, and it gates both applying the
        // timeout and scheduling retries.
        val isOnline: Boolean = AppConfigUtils.isOnline(TridentMainApplication.application)

        try {
            val downloadBrazeConfig = labelingService.getBrazeWhiteList()

            if (isOnline && !downloadBrazeConfig.isNullOrEmpty()) {
                // Falls back to BrazeConfigList.getSessionTimeout() when no timeout has been
                // stored yet.
                val sessionTimeout = Bootstrapper.sharedPreferences().getInt("braze_timeout", BrazeConfigList.getSessionTimeout())
                val json = JSONObject(downloadBrazeConfig)
                // A successful parse ends the backoff chain, so a later failure starts again at 60
                // seconds.
                retryDelaySeconds = 0L
                val sharedPrefs = Bootstrapper.sharedPreferences()
                sharedPrefs.edit().remove("debug_braze_timeout").apply()

                if (json.has("sessionTimeoutMinutes")) {
                    Log.d(className, "[Braze] SessionTimeout value from preferences: $sessionTimeout")
                    Log.d(className, "[Braze] SessionTimeout value from labeling server: ${json.getInt("sessionTimeoutMinutes")}")
                    if (sessionTimeout != json.getInt("sessionTimeoutMinutes")) {
                        logd { "[Braze] Session Time out changed." }
                        initializeBraze(json.getInt("sessionTimeoutMinutes"))
                    }
                }
            }
            // The list is stored whenever it is non-null, even when offline or empty. If JSON
            // parsing threw above, control has already jumped to a catch, so it is not stored.
            if (downloadBrazeConfig != null)
                BrazeConfigList.updateList(downloadBrazeConfig)
            Result.success()

        } catch (e: IOException) {
            Log.d(className, "[Braze] Network error: ${e.message}")
            if (isOnline)
                scheduleRetry(TridentMainApplication.application)
            Result.failure()
        } catch (e: Throwable) {
            Log.d(className, "[Braze] JSON ${e.message}")
            if (isOnline)
                scheduleRetry(TridentMainApplication.application)
            Result.failure()
        }
    }
}
