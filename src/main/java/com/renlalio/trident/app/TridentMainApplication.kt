/*
 * Starts the app's process-wide services once per process and exposes the running instance through
 * its companion. onCreate stores the instance before calling the base class. It then sets up time
 * zones, the messaging client, the timer, the upload state machine, the licence check,
 * authentication handling, the recurring alarms and the notification channels, and completes
 * Bootstrapper.initializationJob last. The licence check runs on the IO dispatcher and writes
 * licenseResponse later, so that field can still be null after onCreate returns.
 */
package com.renlalio.trident.app

import com.renlalio.trident.app.account.session.AccountManager
import com.renlalio.trident.app.account.session.AuthEventFactory
import com.renlalio.trident.app.agreements.data.AgreementsManager
import com.renlalio.trident.app.frameworks.core.AppTimer
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.security.LicenseVerificationAdapter
import com.renlalio.trident.app.security.LicenseVerifierProvider
import com.renlalio.trident.app.services.notificationReceivers.AppStoppedAlarmReceiver
import com.renlalio.trident.app.services.notificationReceivers.BrazeConfigReceiver
import com.renlalio.trident.app.services.notificationReceivers.CheckAgreementsReceiver
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.services.analytics.AnalyticsManager
import com.renlalio.trident.app.services.analytics.BrazeClient
import com.renlalio.trident.app.upload.LibreViewManager
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.danlew.android.joda.JodaTimeAndroid

/**
 * The app's Application: com.torvodor.librect.Application brackets its start with Sentry's start
 * metrics; the tree reaches the running instance through the companion.
 */
class TridentMainApplication : com.torvodor.librect.Application(), Configuration.Provider {

    /** WorkManager starts on demand with this configuration. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        // Set before super.onCreate so that code run by the base class can already reach instance
        // and appContext(); reading the lateinit earlier throws
        // UninitializedPropertyAccessException.
        instance = this
        super.onCreate()
        JodaTimeAndroid.init(this)
        brazeSdk = BrazeClient(this)
        AppTimer.initTimer(this)
        LibreViewManager.libreViewStateMachine.initialize()
        checkLicense()
        AuthEventFactory.register(Bootstrapper.eventBus, AccountManager, AgreementsManager)
        BrazeConfigReceiver.scheduleBrazeConfigDownload(this)
        CheckAgreementsReceiver.startPeriodicTaskAlarmManager(this)
        Bootstrapper.notificationsManager.createNonDndNotificationChannels(false)
        Bootstrapper.notificationsManager.createDndNotificationChannels(false)
        AppStoppedAlarmReceiver.scheduleAppNotRunningAlarm(this)
        AppStoppedAlarmReceiver.scheduleCheckServiceAlarm(this)
        // Completed only after every step above has returned, so anything joining this job sees
        // start-up finished; a throw in an earlier step leaves it incomplete.
        Bootstrapper.initializationJob.complete()
    }

    /** The licence check runs at each start; its answer is kept, and a refusal is logged. */
    private fun checkLicense() {
        val verifier = LicenseVerifierProvider.createVerifier(object : LicenseVerificationAdapter.OnVerificationCallback {
            override fun onResult(cpResponse: LicenseVerificationAdapter.CodeProtectResponse) {
                licenseResponse = cpResponse
                // Either flag false counts as a refusal; a response with both true is stored
                // without logging.
                if (!cpResponse.isSuccess || !cpResponse.isVerified) Logger.warn(TAG, "licence not verified: $cpResponse")
            }
        })
        // The scope is created here and not kept, so the check runs off the main thread and
        // onCreate returns without waiting for it.
        CoroutineScope(Dispatchers.IO).launch { verifier.checkLicense() }
    }

    companion object {
        @JvmStatic
        lateinit var instance: TridentMainApplication
            private set

        val application: TridentMainApplication
            get() = instance

        private const val TAG = "TridentMainApplication"

        /** The licence check's answer; null until it comes. */
        @Volatile
        var licenseResponse: LicenseVerificationAdapter.CodeProtectResponse? = null
            private set

        /** The messaging SDK's client. */
        var brazeSdk: BrazeClient? = null

        /** The app's analytics. */
        @JvmStatic
        fun getAnalytics(): AnalyticsManager? = Bootstrapper.services().analyticsManager

        @JvmStatic
        fun appContext(): android.content.Context = instance.applicationContext
    }
}
