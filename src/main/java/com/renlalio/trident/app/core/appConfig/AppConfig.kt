package com.renlalio.trident.app.core.appConfig

import com.renlalio.trident.app.data.settings.AlarmSettings
import com.renlalio.trident.app.database.TridentDatabase
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.glucose.ConfigScope

/** The app's configuration: the values of the config table, by key. */
object AppConfig {

    fun retrieveConfigurationForKey(key: String): Any? = AppConfigDao.getConfig(key)?.configValue

    /** Sets a value at run time. */
    fun loadConfigRuntime(key: String, value: String) = AppConfigDao.setConfig(key, 0, value, ConfigScope.RUNTIME)

    /** Back to the first start's configuration. */
    fun clearAllConfiguration() = TridentDatabase.resetConfiguration(Bootstrapper.database.writableDatabase)

    /** The settings of an alarm type (a GlucoseRangeType value). */
    fun retrieveAlarmConfigForType(type: Int): AlarmConfig? = AlarmSettings.alarmFor(type)
}
