package com.renlalio.trident.app

import com.renlalio.trident.app.frameworks.core.AppTimer
import com.renlalio.trident.app.upload.LibreViewManager
import net.danlew.android.joda.JodaTimeAndroid

/**
 * The app's Application: com.torvodor.librect.Application brackets its start with Sentry's start
 * metrics; the tree reaches the running instance through the companion.
 */
class TridentMainApplication : com.torvodor.librect.Application() {

    override fun onCreate() {
        instance = this
        super.onCreate()
        JodaTimeAndroid.init(this)
        AppTimer.initTimer(this)
        LibreViewManager.libreViewStateMachine.initialize()
    }

    companion object {
        @JvmStatic
        lateinit var instance: TridentMainApplication
            private set

        @JvmStatic
        fun appContext(): android.content.Context = instance.applicationContext
    }
}
