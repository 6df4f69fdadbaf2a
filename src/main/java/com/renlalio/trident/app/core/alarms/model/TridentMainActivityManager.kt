package com.renlalio.trident.app.core.alarms.model

/** State of the main screen: whether alarms are unavailable first of all because of Do Not Disturb. */
object TridentMainActivityManager {
    @Volatile
    var alarmsUnavailableDNDFirst: Boolean? = null
}
