package com.renlalio.trident.app.core.appConfig

import com.renlalio.trident.app.database.config.AppConfigDao

/** The app's configuration: the values of the config table, by key. */
object AppConfig {

    fun retrieveConfigurationForKey(key: String): Any? = AppConfigDao.getConfig(key)?.configValue
}
