package com.renlalio.trident.app.services.analytics

import com.renlalio.trident.app.TridentMainApplication

/** The app's analytics, one for the application. */
class AnalyticsManager private constructor(val application: TridentMainApplication) {

    companion object {
        private var instance: AnalyticsManager? = null

        fun instance(application: TridentMainApplication): AnalyticsManager =
            instance?.takeIf { it.application === application } ?: AnalyticsManager(application).also { instance = it }
    }
}
