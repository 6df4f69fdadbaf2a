package com.renlalio.trident.app.core.appConfig

/** Names of the rows of the config table. */
object AppConfigConstKeys {

    enum class UserSettingsKeys {
        UserThresholds,
    }

    enum class UserSettingsRuntimeKeys {
        UserGlucoseUnit,
        UserMinGlucoseRange,
        UserMaxGlucoseRange,
        UserGMin,
        UserGMax,
        acceptedHIPAAVersion,
        acceptedPhoneWarningsVersion,
        acceptedPrivacyNoticeVersion,
        acceptedTermsOfUseVersion,
        cachedManualVersion,
        cachedProductInsertVersion,
        cachedQuickReferenceGuideVersion,
        cachedQuickStartGuideVersion,
        cachedSafetyInformationVersion,
    }
}
