package com.renlalio.trident.app.frameworks.ui.activities

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Watches the app's activities: the first created opens the app and the last destroyed closes it;
 * the first started brings it to the foreground and the last stopped sends it to the background.
 */
class AbbottActivityLifecycleMonitor private constructor(
    application: Application,
    private val listener: AbbottActivityLifecycleListener,
) : Application.ActivityLifecycleCallbacks {
    private var created = 0
    private var started = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    class Builder(private val application: Application) {
        private lateinit var listener: AbbottActivityLifecycleListener

        fun withListener(listener: AbbottActivityLifecycleListener) = apply { this.listener = listener }

        fun build() = AbbottActivityLifecycleMonitor(application, listener)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (created++ == 0) listener.onAppOpened()
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) listener.onAppGotoForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) listener.onAppGotoBackground()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (--created == 0) listener.onAppClosed()
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
