/*
 * Singleton that reads and writes accepted agreement versions and cached labeling versions, stored
 * as runtime config rows through AppConfigDao. Each getter returns the stored configValue, or null
 * when no row exists. Each setter updates an existing row in place, or passes creation to
 * AppConfig.loadConfigRuntime when the row is missing. All pairs share the two private helpers, so
 * a new version key needs only a new getter and setter line.
 */
package com.renlalio.trident.app.services.labeling

import com.renlalio.trident.app.glucose.ConfigScope
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys.UserSettingsRuntimeKeys
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.entities.AppConfigEntity

/**
 * A class of helper methods for the stored agreement and labeling versions.
 */
object LabelingUtil {
    /**
     * This is resolved only the first time a setter finds no existing row, so Bootstrapper must be
     * able to supply the app config by then.
     */
    private val appConfig: AppConfig by lazy { Bootstrapper.appConfig() }

    /**
     * Looks the row up by key.name. It returns null both when no row exists and when the row's
     * value is null.
     */
    private fun getValue(key: UserSettingsRuntimeKeys): String? {
        return AppConfigDao.getConfig(key.name)?.configValue
    }

    /**
     * Every call ends with the value stored, either by saving the existing row or by creating a
     * new runtime entry. It never throws when the row is missing.
     */
    private fun setValue(key:UserSettingsRuntimeKeys, value: String) {
        val appConfigEntity: AppConfigEntity? = AppConfigDao.getConfig(key.toString())
        if(appConfigEntity != null) {
            // Type and source are overwritten every time, so an existing row is re-marked as a
            // runtime setting whatever scope it first came from.
            appConfigEntity.configType = 0
            appConfigEntity.source = ConfigScope.RUNTIME.rawValue
            appConfigEntity.configValue = value
            AppConfigDao.save(appConfigEntity)
        } else {
            // No row yet, so creation is left to AppConfig with the same key name and value.
            appConfig.loadConfigRuntime(key.name, value)
        }
    }

    /** agreement */
    fun getAgreementHipaaVersion(): String? = getValue(UserSettingsRuntimeKeys.acceptedHIPAAVersion)
    /**
     * Accepted versions; null means no acceptance has been recorded for that agreement.
     */
    fun getAgreementPhoneWarningsVersion(): String? = getValue(UserSettingsRuntimeKeys.acceptedPhoneWarningsVersion)
    fun getAgreementPnVersion(): String? = getValue(UserSettingsRuntimeKeys.acceptedPrivacyNoticeVersion)
    fun getAgreementTouVersion(): String? = getValue(UserSettingsRuntimeKeys.acceptedTermsOfUseVersion)

    /** labeling */
    fun getManualVersion(): String? = getValue(UserSettingsRuntimeKeys.cachedManualVersion)
    /**
     * Cached labeling versions; null means nothing has been cached for that document yet.
     */
    fun getProductInsertVersion(): String? = getValue(UserSettingsRuntimeKeys.cachedProductInsertVersion)
    fun getQuickReferenceGuideVersion(): String? = getValue(UserSettingsRuntimeKeys.cachedQuickReferenceGuideVersion)
    fun getQuickStartGuideVersion(): String? = getValue(UserSettingsRuntimeKeys.cachedQuickStartGuideVersion)
    fun getSafetyInformationVersion(): String? = getValue(UserSettingsRuntimeKeys.cachedSafetyInformationVersion)

    /** agreement */
    fun setAgreementHipaaVersion(version:String) = setValue(UserSettingsRuntimeKeys.acceptedHIPAAVersion, version)
    /**
     * Each setter stores the string as given, with no check against the current value.
     */
    fun setAgreementPhoneWarningsVersion(version:String) = setValue(UserSettingsRuntimeKeys.acceptedPhoneWarningsVersion, version)
    fun setAgreementPnVersion(version:String) = setValue(UserSettingsRuntimeKeys.acceptedPrivacyNoticeVersion, version)
    fun setAgreementTouVersion(version:String) = setValue(UserSettingsRuntimeKeys.acceptedTermsOfUseVersion, version)

    /** labeling */
    fun setManualVersion(version:String) = setValue(UserSettingsRuntimeKeys.cachedManualVersion, version)
    /**
     * Labeling setters use the same update-or-create path as the agreement setters.
     */
    fun setProductInsertVersion(version:String) = setValue(UserSettingsRuntimeKeys.cachedProductInsertVersion, version)
    fun setQuickReferenceGuideVersion(version:String) = setValue(UserSettingsRuntimeKeys.cachedQuickReferenceGuideVersion, version)
    fun setQuickStartGuideVersion(version:String) = setValue(UserSettingsRuntimeKeys.cachedQuickStartGuideVersion, version)
    fun setSafetyInformationVersion(version:String) = setValue(UserSettingsRuntimeKeys.cachedSafetyInformationVersion, version)

    /**
     * A null path becomes an empty string, so callers always get a non-null value.
     */
    fun getAssetListPath(jsonPath: String?): String {
        return jsonPath ?: ""
    }
}
