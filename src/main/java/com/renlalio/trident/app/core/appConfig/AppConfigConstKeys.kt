/*
 * Names the config table's rows in three enum groups: user settings, profile fields and runtime
 * settings. UserProfileKeys carries an explicit rawValue used as config_name, while
 * UserSettingsKeys gives its key through the constant's own name, as BannerUtils does with
 * UserThresholds.toString().
 */
package com.renlalio.trident.app.core.appConfig

/** Names of the rows of the config table. */
object AppConfigConstKeys {

    /**
     * Renaming a constant here changes the key text, so rows saved under the old name are no
     * longer found.
     */
    enum class UserSettingsKeys {
        UserThresholds,
        EnableAlarms,
        VitaminCWarningFirstStart,
        SymptomsDoNotMatch,
        VitaminCWarningActivation,
        EnableNonActionableIcon,
        EnableSafetyInformation,
        SignInOptional,
        RWEOptional,
        EnableHIPAA,
        TerminationAlarm,
        AltGlucoseScreens,
        SignalLossAlarmDefaultEnabled,
        HighAlarmDefaultEnabled,
        HighAlarmDefaultThreshold,
        LowAlarmDefaultEnabled,
        LowAlarmDefaultThreshold,
        FixedLowAlarmDefaultEnabled,
        FixedLowAlarmDefaultThreshold,
    }

    /** The signed-in account's profile; each has its row in the config table from the start. */
    enum class UserProfileKeys(val rawValue: String) {
        /**
         * Each rawValue is the config_name; resetConfiguration seeds one row per constant, so a
         * constant added here gets its row at the next reset.
         */
        Email("Email"),
        UserToken("UserToken"),
        AccountId("AccountId"),
        FirstName("FirstName"),
        LastName("LastName"),
        GuardianFirstName("GuardianFirstName"),
        GuardianLastName("GuardianLastName"),
        UserName("UserName"),
        DateOfBirth("DateOfBirth"),
        Timezone("Timezone"),
        DomainData("DomainData"),
        Culture("Culture"),
        MinorRule("MinorRule"),
        RweConsent("RweConsent"),
        HipaaConsent("HipaaConsent"),
        LastloginAccountId("LastloginAccountId"),
        Country("Country"),
    }

    /**
     * Spellings mix leading capitals and lower camel case, as in UserGlucoseUnit and
     * acceptedHIPAAVersion; keep each as written.
     */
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
