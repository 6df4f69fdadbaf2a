/*
 * Android application class that records Sentry app-start timing just before and just after the
 * base onCreate runs.
 */
package com.torvodor.librect

import io.sentry.android.core.performance.AppStartMetrics

open class Application : android.app.Application() {
    override fun onCreate() {
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()
        AppStartMetrics.onApplicationPostCreate(this)
    }
}
