package com.renlalio.trident.app.services.analytics

import com.renlalio.trident.app.TridentMainApplication

/** The app's analytics, one for the application. */
class AnalyticsManager private constructor(val application: TridentMainApplication) {

    /** Whom the analytics events are about. */
    var userId: String? = null
        private set

    fun setUserId(id: String?) {
        userId = id
    }

    companion object {
        private var instance: AnalyticsManager? = null

        fun instance(application: TridentMainApplication): AnalyticsManager =
            instance?.takeIf { it.application === application } ?: AnalyticsManager(application).also { instance = it }
    }
}
