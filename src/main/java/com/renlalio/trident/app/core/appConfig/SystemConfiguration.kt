package com.renlalio.trident.app.core.appConfig

/** The system configuration that the labeling server serves. */
data class SystemConfiguration(val newYuDomain: String? = null, val newYuGateway: String? = null)

/** The list of labeling assets that the labeling server serves. */
data class AssetListConfig(val assets: List<String>? = null)
