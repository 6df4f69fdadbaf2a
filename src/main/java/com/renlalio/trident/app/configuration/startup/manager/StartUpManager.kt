package com.renlalio.trident.app.configuration.startup.manager

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.SystemConfiguration

/** The start-up configuration: the account service's address, set in the config table (NewYuUrl). */
object StartUpManager {

    /** The labeling server's system configuration, once fetched; null before. */
    var systemConfiguration: SystemConfiguration? = null

    class Configuration(val newYuUrl: String?)

    fun getConfiguration(): Configuration? =
        (AppConfig.retrieveConfigurationForKey("NewYuUrl") as? String)?.let { Configuration(it) }
}
