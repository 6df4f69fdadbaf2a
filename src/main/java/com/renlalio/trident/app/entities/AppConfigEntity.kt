package com.renlalio.trident.app.entities

/** A row of the config table. source is a ConfigScope rawValue. */
data class AppConfigEntity(
    var configName: String,
    var configValue: String,
    var configType: Int = 0,
    var source: Int = 0,
)
