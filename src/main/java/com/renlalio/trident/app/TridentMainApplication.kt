package com.renlalio.trident.app

import com.renlalio.trident.app.frameworks.core.AppTimer
import com.renlalio.trident.app.services.analytics.BrazeClient
import com.renlalio.trident.app.upload.LibreViewManager
import androidx.work.Configuration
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
        instance = this
        super.onCreate()
        JodaTimeAndroid.init(this)
        brazeSdk = BrazeClient(this)
        AppTimer.initTimer(this)
        LibreViewManager.libreViewStateMachine.initialize()
    }

    companion object {
        @JvmStatic
        lateinit var instance: TridentMainApplication
            private set

        val application: TridentMainApplication
            get() = instance

        /** The messaging SDK's client. */
        var brazeSdk: BrazeClient? = null

        @JvmStatic
        fun appContext(): android.content.Context = instance.applicationContext
    }
}
