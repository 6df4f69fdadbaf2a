package com.renlalio.trident.app.ui.libreview.data

import com.braze.configuration.BrazeConfig

/** The app's Braze settings, to which the keys are added when Braze is configured. */
object LibreViewBrazeSettings {
    val brazeConfig: BrazeConfig.Builder
        get() = BrazeConfig.Builder().setIsSessionStartBasedTimeoutEnabled(false)
}
