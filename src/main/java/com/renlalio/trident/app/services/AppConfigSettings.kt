package com.renlalio.trident.app.services

import com.renlalio.trident.app.core.appConfig.AppConfig

/** Alarm display settings of the config table: MaskedMode (glucose alarms are not shown) and AutoDismissAlarm. */
object AppConfigSettings {
    val maskedMode: Boolean get() = AppConfig.retrieveConfigurationForKey("MaskedMode").toString().toBoolean()
    val autoDismissAlarm: Boolean? get() = (AppConfig.retrieveConfigurationForKey("AutoDismissAlarm") as? String)?.toBoolean()
}
