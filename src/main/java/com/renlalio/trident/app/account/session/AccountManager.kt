/*
 * Keeps the app's account state: whether the user is signed in, signed out or accountless, the
 * cached login profile, consent and notice answers, onboarding progress, and the previous account
 * used when switching back. Data lives in three stores, each fronted in places by nullable
 * in-memory caches: small flags and modes go to the preferences service, profile fields go to
 * app-config rows through AppConfigDao, and the last login account id goes to shared preferences.
 * Query methods such as needsSignInFlow, needsTermsOfUseNotice and resolveRweStatus combine these
 * stores to choose screens and consents. onSignIn and onSignOut swap the current and last account
 * and mode, so their call order relative to setAccountLoginInfo and the mode setters matters.
 */
package com.renlalio.trident.app.account.session

import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys.UserProfileKeys
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys.UserSettingsKeys
import com.renlalio.trident.app.core.sensor.PatchBootstrapManager
import com.renlalio.trident.app.data.settings.AlarmSettings
import com.renlalio.trident.app.database.config.AppConfigDao
import com.renlalio.trident.app.data.settings.DeviceSettings
import com.renlalio.trident.app.entities.AppConfigEntity
import com.renlalio.trident.app.features.main.settings.flags.FeatureFlags
import com.renlalio.trident.app.frameworks.core.AppCore
import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.glucose.GlucoseRangeType
import com.renlalio.trident.app.glucose.GlucoseSettings
import com.renlalio.trident.app.glucose.RangeProfile
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.util.AppHelper
import com.google.gson.Gson
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * User Account Manager
 */
object AccountManager: AccountRepository {

    private val serviceDirectory = ServiceDirectory.INSTANCE

    /**
     * Key-value store for the boolean flags, the account mode, the sign-in type and the account
     * stage; profile fields are kept in the app-config database instead.
     */
    private val preferences = serviceDirectory.storageService.preferences
    /**
     * Source for configuration reads, both feature switches such as RWEOptional and stored profile
     * values such as UserToken.
     */
    private val appConfig = Bootstrapper.appConfig()

    /**
     * Lazy caches that mirror preference values. A null entry means "not read yet", so when the
     * stored value is also null every call reads preferences again until a setter stores a
     * non-null value.
     */
    private var userAcceptedAgreementsCache: Boolean? = null
    private var userAccountModeCache: String? = null
    private var lastUserAccountModeCache: String? = null

    private var createAnAccountCache: Boolean? = null
    private var createAnAccountResearchNoticeCache: Boolean? = null

    /**
     * Cached navigation stage. getAccountStage falls back to NavigateSignIn while both this cache
     * and the stored preference are empty.
     */
    private var accountStageCache: AccountStage? = null
    /**
     * Held only in memory and never written to preferences, so it resets to null whenever the
     * process restarts.
     */
    private var skipCreateAnAccountSelected: Boolean? = null
    private var skipCreateAnAccount:Boolean? = null

    /**
     * In-memory consent flags with their own getters and setters. Nothing here persists them, and
     * the consent logic below does not read them.
     */
    private var accountUserHIPAAStatus = false;
    private  var accountUserRWEStatus = false;
    /**
     * A computed getter, so it reads the current account settings on every access instead of
     * keeping a copy taken at start-up.
     */
    private val isPrivacyNoticeUpdate get() = Bootstrapper.accountSettings().privacyNoticeAgreementUpdate
    private var showPhoneWarningsNotice = true
    private var isPhoneWarningsNoticeUpdate = false;
    private val isTermsOfUseUpdate get() = Bootstrapper.accountSettings().termsOfUseAgreementUpdate

    /**
     * RAM copies of the current and previous login info. The current one is filled from app config
     * and the previous one from the stored last login account id the first time each is read.
     */
    private var accountLoginInfoRamCache: AccountLoginInfo? = null
    private var lastAccountLoginInfoRamCache: AccountLoginInfo? = null

    /**
     * Domain data of the account being signed in and of the account it replaced. Both are set in
     * onSignIn and held only in memory.
     */
    private var domainDataSignInAccount: DomainData? = null
    private var domainDataLastSignInAccount: DomainData? = null

    /**
     * Screens the account flow can route to. The chosen value is stored in preferences by
     * setAccountStage, so it survives restarts.
     */
    enum class AccountStage {
        NavigateAdultRegistration,
        NavigateChildRegistration,
        NavigateCompatibleSensor,
        NavigateOSCompatibilityGetStarted,
        NavigateOSCompatibilitySignIn,
        NavigateCountryConfirmation,
        NavigateCreateNewAccount,
        NavigateCreateNewAccountPhoneWarnings,
        NavigateSignIn,
        PopGraph
    }

    /**
     * Onboarding progress is kept under separate sign-in and accountless keys, so each mode tracks
     * its own three steps and switching modes does not mix them up.
     */
    private const val PREFKEY_SIGN_IN_USER_COMPLETED_GLUCOSE_READING = "PREFKEY_SIGN_IN_USER_COMPLETED_GLUCOSE_READING"
    private const val PREFKEY_SIGN_IN_USER_COMPLETED_UNITS_OF_MEASURE = "PREFKEY_SIGN_IN_USER_COMPLETED_UNITS_OF_MEASURE"
    private const val PREFKEY_SIGN_IN_USER_COMPLETED_ALARMS_TUTORIAL = "PREFKEY_SIGN_IN_USER_COMPLETED_ALARMS_TUTORIAL"

    private const val PREFKEY_ACCOUNTLESS_USER_COMPLETED_GLUCOSE_READING = "PREFKEY_ACCOUNTLESS_USER_COMPLETED_GLUCOSE_READING"
    private const val PREFKEY_ACCOUNTLESS_USER_COMPLETED_UNITS_OF_MEASURE = "PREFKEY_ACCOUNTLESS_USER_COMPLETED_UNITS_OF_MEASURE"
    private const val PREFKEY_ACCOUNTLESS_USER_COMPLETED_ALARMS_TUTORIAL = "PREFKEY_ACCOUNTLESS_USER_COMPLETED_ALARMS_TUTORIAL"

    private const val PREFKEY_ACCOUNTLESS_USER_RWE_STATUS = "PREFKEY_ACCOUNTLESS_USER_RWE_STATUS"

    /**
     * Holds the current mode string, and the mode that was active before the last sign-in. Values
     * written here are "accountless", "accountUser_SignedIn" and "accountUser_SignedOut".
     */
    private const val PREFKEY_USER_ACCOUNT_MODE = "PREFKEY_USER_ACCOUNT_MODE"
    private const val PREFKEY_LAST_USER_ACCOUNT_MODE = "PREFKEY_LAST_USER_ACCOUNT_MODE"

    private const val PREFKEY_USER_ACCEPTED_AGREEMENTS = "PREFKEY_USER_ACCEPTED_AGREEMENTS"

    private const val PREFKEY_LANDING_SCREEN_GET_STARTED_NOW = "PREFKEY_LANDING_SCREEN_GET_STARTED_NOW"
    private const val PREFKEY_CREATE_AN_ACCOUNT = "PREFKEY_CREATE_AN_ACCOUNT"

    private const val PREFKEY_CREATE_AN_ACCOUNT_HIPAA_NOTICE = "PREFKEY_CREATE_AN_ACCOUNT_HIPAA_NOTICE"
    private const val PREFKEY_CREATE_AN_ACCOUNT_PRIVACY_NOTICE = "PREFKEY_CREATE_AN_ACCOUNT_PRIVACY_NOTICE"
    private const val PREFKEY_CREATE_AN_ACCOUNT_PHONE_WARNINGS_NOTICE = "PREFKEY_CREATE_AN_ACCOUNT_PHONE_WARNINGS_NOTICE"
    private const val PREFKEY_CREATE_AN_ACCOUNT_TERMS_OF_USE_NOTICE = "PREFKEY_CREATE_AN_ACCOUNT_TERMS_OF_USE_NOTICE"

    private const val PREFKEY_SHOW_PHONE_WARNINGS="PREFKEY_SHOW_PHONE_WARNINGS"
    private const val PREFKEY_ACCOUNT_STAGE = "PREFKEY_ACCOUNT_STAGE"

    private const val PREFKEY_SIGN_IN_TYPE: String = "PREFKEY_SIGN_IN_TYPE"

    fun setLandingScreenGetStarted(value: Boolean?) {
        preferences.set(PREFKEY_LANDING_SCREEN_GET_STARTED_NOW, value)
    }

    /**
     * Returns null when the landing choice was never stored, so callers can tell "never answered"
     * apart from false.
     */
    fun getGetStartedNow(): Boolean? {
        return preferences.read(
            PREFKEY_LANDING_SCREEN_GET_STARTED_NOW,
            Boolean::class.java,
            null
        )
    }

    /**
     * Like the other notice getters below, this reads storage directly with no cache and returns
     * null until an answer has been saved.
     */
    fun getTermsOfUseNotice(): Boolean? {
        return preferences.read(
            PREFKEY_CREATE_AN_ACCOUNT_TERMS_OF_USE_NOTICE,
            Boolean::class.java,
            null)
    }

    fun setTermsOfUseNotice(value: Boolean?) {
        preferences.set(PREFKEY_CREATE_AN_ACCOUNT_TERMS_OF_USE_NOTICE, value)
    }

    fun getHipaaNotice(): Boolean? {
        return preferences.read(
            PREFKEY_CREATE_AN_ACCOUNT_HIPAA_NOTICE,
            Boolean::class.java,
            null)
    }

    fun setHipaaNotice(value: Boolean?) {
        preferences.set(PREFKEY_CREATE_AN_ACCOUNT_HIPAA_NOTICE, value)
    }

    fun getPhoneWarningsNotice(): Boolean? {
        return preferences.read(
            PREFKEY_CREATE_AN_ACCOUNT_PHONE_WARNINGS_NOTICE,
            Boolean::class.java,
            null)
    }

    fun setPhoneWarningsNotice(value: Boolean?) {
        preferences.set(PREFKEY_CREATE_AN_ACCOUNT_PHONE_WARNINGS_NOTICE, value)
    }

    fun getPrivacyNotice(): Boolean? {
        return preferences.read(
            PREFKEY_CREATE_AN_ACCOUNT_PRIVACY_NOTICE,
            Boolean::class.java,
            null)
    }

    fun setPrivacyNotice(value: Boolean?) {
        preferences.set(PREFKEY_CREATE_AN_ACCOUNT_PRIVACY_NOTICE, value)
    }

    /**
     * Lazily cached. setCreateAnAccount keeps the cache and the stored value in step, and
     * resolveRweStatus reads this to tell an account-creation path from an accountless one.
     */
    fun getCreateAnAccount(): Boolean? {
        if (createAnAccountCache == null) {
            createAnAccountCache = preferences.read(
                PREFKEY_CREATE_AN_ACCOUNT,
                Boolean::class.java,
                null)
        }
        return createAnAccountCache
    }

    fun setCreateAnAccount(value: Boolean?) {
        createAnAccountCache = value
        preferences.set(PREFKEY_CREATE_AN_ACCOUNT, value)
    }

    /**
     * Gives true when no RWE prompt is needed. If RWE is not optional the answer is always true.
     * For an account user it is true when rweConsent is non-zero, false when it is 0, and null
     * when there is no consent info. For an accountless user it is the stored accountless answer.
     * While an account is being created, any stored answer (even false) gives true and no answer
     * gives null; for example a stored false with createAnAccount true still gives true.
     */
    private fun resolveRweStatus(): Boolean? {
        if (isRweOptional()) {
            if (hasAccountUser()) {
                return getAccountLoginInfo()?.consentInfo?.rweConsent?.let { it != 0L }
            }
            if (getCreateAnAccount() != true) {
                return getAccountlessRweStatus()
            }
            return if (getAccountlessRweStatus() != null) true else null
        }
        return true
    }

    /**
     * Copies the consent info with the new rweConsent value and then writes the whole profile back
     * to config. If consentInfo is null it stays null, so the config later holds the "0" default
     * for both consents. With no login info loaded, every profile key is written as empty.
     */
    private fun updateRweConsent(value: Long) {
        val user = getAccountLoginInfo()
        user?.apply {
            consentInfo = consentInfo?.copy(rweConsent = value)
        }
        saveAccountInfoToConfig(user)
    }

    /**
     * Returns null whenever RWE is not optional, even if an older answer is still stored, so
     * callers only see this answer while the consent applies.
     */
    fun getAccountlessRweStatus(): Boolean? {
        return if (isRweOptional()) {
            if (createAnAccountResearchNoticeCache == null) {
                createAnAccountResearchNoticeCache = preferences.read(
                    PREFKEY_ACCOUNTLESS_USER_RWE_STATUS,
                    Boolean::class.java,
                    null)
            }
            createAnAccountResearchNoticeCache
        } else {
            null
        }
    }

    /**
     * Writes storage first and then the cache, so the next getAccountlessRweStatus returns this
     * value, including null, without a re-read.
     */
    fun setAccountlessRweStatus(value: Boolean?) {
        preferences.set(PREFKEY_ACCOUNTLESS_USER_RWE_STATUS, value)
        createAnAccountResearchNoticeCache = value
    }

    /**
     * RWE status and HIPAA notice, each only when that consent applies
     */
    fun getConsentStatus(): ConsentStatus {
        // Checks the two switches together so each field is filled only when its consent applies;
        // for example, RWE optional with HIPAA off gives (accountless RWE answer, null). The RWE
        // answer always comes from the accountless store, even when an account user is signed in.
        val isRweOptional = isRweOptional()
        val isHipaaRequired = Bootstrapper.accountSettings().isHipaaEnabled
        return if (isRweOptional && !isHipaaRequired) {
            ConsentStatus(getAccountlessRweStatus(), null)
        } else if (!isRweOptional && isHipaaRequired) {
            ConsentStatus(null, getHipaaNotice())
        } else if (isRweOptional && isHipaaRequired) {
            ConsentStatus(getAccountlessRweStatus(), getHipaaNotice())
        } else {
            ConsentStatus(null, null)
        }
    }

    /**
     * stores the RWE consent for the signed-in account or the accountless user
     */
    fun setRweStatus(status: Boolean?) {
        // Nothing is stored when RWE is not optional. Account users get 1 or 0 in their profile,
        // so a null status becomes 0, while accountless users keep the nullable answer as it is.
        if (isRweOptional()) {
            if (hasAccountUser()) {
                updateRweConsent(if(status == true) 1 else 0)
            } else {
                setAccountlessRweStatus(status)
            }
        }
    }

    /**
     * Decides whether the sign-in screens must run. Without an account user it is needed unless
     * the mode is accountless. If the previous mode was accountless, a "registerUser" sign-in
     * needs it only when a last login account id is stored, and other types need it when a
     * different last account is stored. Otherwise it is needed when the current account is not the
     * last one and the type is not "registerUser". Example: account user, previous mode
     * accountless, type "registerUser", no stored id gives false.
     */
    fun needsSignInFlow(): Boolean {
        return if (hasAccountUser()) {
            if (isLastAccountless()) {
                if (getSignInType() == "registerUser") {
                    hasLastLoginAccountId()
                } else {
                    !isLastLoginAccountOrUnset()
                }
            } else {
                !isLastLoginAccount() && getSignInType() != "registerUser"
            }
        } else {
            !isAccountless()
        }
    }

    /**
     * Any value other than true, including null from an unanswered prompt, means the RWE notice
     * must be shown.
     */
    fun needsRweNotice(): Boolean {
        return resolveRweStatus() != true
    }

    fun needsPrivacyNotice(): Boolean {
        //1. a signed-in user who hasn't accepted it or whose privacy notice was updated
        //2. a user without account who hasn't accepted it
        val isSignIn = AccountManager.hasAccountUser()
        val isPrivacyNotice = Bootstrapper.accountSettings().privacyNoticeAccepted
        // For signed-in users an updated privacy notice forces the prompt again even after it was
        // accepted; accountless users depend only on their locally stored answer.
        return (isSignIn && (isPrivacyNotice != true || isPrivacyNoticeUpdate)) ||
            (!isSignIn && (AccountManager.getPrivacyNotice() != true))
    }

    fun isPrivacyNoticeUpdated(): Boolean {
        return isPrivacyNoticeUpdate
    }

    /**
     * Because of operator precedence, a user with no account always gets the notice. A signed-in
     * user gets it only when terms were not accepted or were updated, and also either the previous
     * mode was not accountless or a different last account is stored.
     */
    fun needsTermsOfUseNotice(): Boolean {
        val isSignIn = hasAccountUser()
        val isTermsOfUse = Bootstrapper.accountSettings().termsOfUseAccepted
        return isSignIn && (isTermsOfUse != true || isTermsOfUseUpdated()) &&
            (!isLastAccountless() || !isLastLoginAccountOrUnset()) || !isSignIn
    }

    fun isTermsOfUseUpdated(): Boolean {
        return isTermsOfUseUpdate
    }

    fun isPhoneWarningsNoticeUpdated(): Boolean {
        return isPhoneWarningsNoticeUpdate
    }

    fun getSkipCreateAnAccountSelected(): Boolean? {
        return skipCreateAnAccountSelected
    }

    fun setSkipCreateAnAccountSelected(skipCreateAnAccountSelected: Boolean?) {
        this.skipCreateAnAccountSelected = skipCreateAnAccountSelected
    }

    /**
     * Free-form source string set through the repository interface. needsSignInFlow compares it
     * with "registerUser".
     */
    fun getSignInType() : String? {
        return preferences.read(PREFKEY_SIGN_IN_TYPE, String::class.java, null)
    }

    override fun setSignInType(source: String) {
        preferences.set(PREFKEY_SIGN_IN_TYPE, source)
    }

    /**
     * Lazily cached, and false when nothing is stored. isAccountUserSignedIn needs this to be true
     * as well as a token.
     */
    fun isUserAcceptedAgreements(): Boolean {
        if (userAcceptedAgreementsCache == null) {
            userAcceptedAgreementsCache = preferences.read(
                PREFKEY_USER_ACCEPTED_AGREEMENTS,
                Boolean::class.java,
                null
            )
        }
        return userAcceptedAgreementsCache ?: false
    }

    /**
     * Sets the cache before writing, so reads in the same session see the new value at once.
     */
    fun setUserAcceptedAgreements(isAccepted: Boolean) {
        userAcceptedAgreementsCache = isAccepted;
        preferences.set(PREFKEY_USER_ACCEPTED_AGREEMENTS, isAccepted)
    }

    /**
     * Local storage data key for account sign-in checking
     */
    fun getUserAccountMode(): String? {
        // Lazily cached raw mode string; null until a mode has been stored. isAccountless compares
        // it with "accountless".
        if (userAccountModeCache == null) {
            userAccountModeCache = preferences.read(
                PREFKEY_USER_ACCOUNT_MODE,
                String::class.java, null)
        }
        return userAccountModeCache
    }

    fun setUserAccountMode(mode: String?) {
        userAccountModeCache = mode;
        preferences.set(PREFKEY_USER_ACCOUNT_MODE, mode)
    }

    /**
     * Read only by isLastAccountless. It is set in onSignIn from the mode that was active just
     * before the switch.
     */
    private fun readLastUserAccountMode(): String? {
        if (lastUserAccountModeCache != null) {
            return lastUserAccountModeCache
        }

        lastUserAccountModeCache = preferences.read(
            PREFKEY_LAST_USER_ACCOUNT_MODE,
            String::class.java, null)
        return lastUserAccountModeCache
    }

    private fun saveLastUserAccountMode(mode: String?) {
        lastUserAccountModeCache = mode
        preferences.set(PREFKEY_LAST_USER_ACCOUNT_MODE, mode)
    }

    /**
     * is the user is account user or accountless?
     */
    fun hasAccountUser(): Boolean {
        // True for any non-empty token, whatever the agreement state. This differs from
        // isAccountUserSignedIn, which also requires accepted agreements.
        return !getAccountLoginInfo()?.userToken.isNullOrEmpty()
    }

    /**
     * has the user completed onboarding?
     */
    fun isOnboardingComplete(): Boolean {
        // Each branch needs both the matching mode and all three steps of that mode, so finished
        // accountless steps do not count for a signed-in user.
        return isSignInOnboardingComplete() || isAccountlessOnboardingComplete()
    }

    /**
     * is the user a sign in account  user?
     */
    fun isAccountUserSignedIn(): Boolean {
        return !getAccountLoginInfo()?.userToken.isNullOrEmpty() && isUserAcceptedAgreements()
    }

    /**
     * is the user an accountless account  user?
     */
    fun isAccountless(): Boolean {
        return getUserAccountMode() == "accountless"
    }

    /**
     * task for sign-in complete
     */
    fun setSignInGlucoseReadingCompleted(isCompleted: Boolean) {
        preferences.set(PREFKEY_SIGN_IN_USER_COMPLETED_GLUCOSE_READING, isCompleted)
    }

    /**
     * A missing preference reads as false; the other step getters below follow the same rule.
     */
    fun isSignInGlucoseReadingCompleted(): Boolean {
        return preferences.read(
            PREFKEY_SIGN_IN_USER_COMPLETED_GLUCOSE_READING,
            Boolean::class.java,
            null) ?: false
    }

    fun isEnableAlarms() : Boolean {
        // Config values are turned into text before the check, so a missing entry ("null") or any
        // text other than "true" in any letter case gives false. The five flags below work the
        // same way.
        return appConfig.retrieveConfigurationForKey(UserSettingsKeys.EnableAlarms.toString()).toString().toBoolean()
    }
    fun isVitaminCWarningFirstStart() : Boolean {
        return appConfig.retrieveConfigurationForKey(UserSettingsKeys.VitaminCWarningFirstStart.toString()).toString().toBoolean()
    }
    fun isSymptomsDoNotMatch() : Boolean {
        return appConfig.retrieveConfigurationForKey(UserSettingsKeys.SymptomsDoNotMatch.toString()).toString().toBoolean()
    }
    fun isVitaminCWarningActivated() : Boolean {
        return appConfig.retrieveConfigurationForKey(UserSettingsKeys.VitaminCWarningActivation.toString()).toString().toBoolean()
    }
    fun isNonActionableIconEnabled() : Boolean{
        return appConfig.retrieveConfigurationForKey(UserSettingsKeys.EnableNonActionableIcon.toString()).toString().toBoolean()
    }
    fun isSafetyInformationEnabled() : Boolean{
        return appConfig.retrieveConfigurationForKey(UserSettingsKeys.EnableSafetyInformation.toString()).toString().toBoolean()
    }

    fun setSignInUnitsOfMeasureCompleted(isCompleted: Boolean) {
        preferences.set(PREFKEY_SIGN_IN_USER_COMPLETED_UNITS_OF_MEASURE, isCompleted)
    }

    fun isSignInUnitsOfMeasureCompleted(): Boolean {
        return preferences.read(
            PREFKEY_SIGN_IN_USER_COMPLETED_UNITS_OF_MEASURE,
            Boolean::class.java,
            null
        ) ?: false
    }

    fun setSignInAlarmsTutorialCompleted(isCompleted: Boolean) {
        preferences.set(PREFKEY_SIGN_IN_USER_COMPLETED_ALARMS_TUTORIAL, isCompleted)
    }

    fun isSignInAlarmsTutorialCompleted(): Boolean {
        return preferences.read(
            PREFKEY_SIGN_IN_USER_COMPLETED_ALARMS_TUTORIAL,
            Boolean::class.java,
            null
        ) ?: false
    }

    /**
     * Marks all three sign-in steps at once, so isSignInOnboardingComplete then depends only on
     * isAccountUserSignedIn.
     */
    fun completeSignInOnboarding() {
        setSignInUnitsOfMeasureCompleted(true)
        setSignInGlucoseReadingCompleted(true)
        setSignInAlarmsTutorialCompleted(true)
    }

    /**
     * Requires an agreed, token-holding account plus the sign-in units, reading and
     * alarms-tutorial flags.
     */
    private fun isSignInOnboardingComplete(): Boolean {
        return isAccountUserSignedIn() &&
                isSignInUnitsOfMeasureCompleted() &&
                isSignInGlucoseReadingCompleted() &&
                isSignInAlarmsTutorialCompleted()
    }

    /**
     * task for accountless complete
     */
    fun setAccountlessGlucoseReadingCompleted(isCompleted: Boolean) {
        preferences.set(PREFKEY_ACCOUNTLESS_USER_COMPLETED_GLUCOSE_READING, isCompleted)
    }

    fun isAccountlessGlucoseReadingCompleted(): Boolean {
        return preferences.read(
            PREFKEY_ACCOUNTLESS_USER_COMPLETED_GLUCOSE_READING,
            Boolean::class.java,
            null
        ) ?: false

    }

    fun setAccountlessUnitsOfMeasureCompleted(isCompleted: Boolean) {
        preferences.set(PREFKEY_ACCOUNTLESS_USER_COMPLETED_UNITS_OF_MEASURE, isCompleted)
    }

    fun isAccountlessUnitsOfMeasureCompleted(): Boolean {
        return preferences.read(
            PREFKEY_ACCOUNTLESS_USER_COMPLETED_UNITS_OF_MEASURE,
            Boolean::class.java,
            null
        ) ?: false

    }

    fun setAccountlessAlarmsTutorialCompleted(isCompleted: Boolean) {
        preferences.set(PREFKEY_ACCOUNTLESS_USER_COMPLETED_ALARMS_TUTORIAL, isCompleted)
    }

    fun isAccountlessAlarmsTutorialCompleted(): Boolean {
        return preferences.read(
            PREFKEY_ACCOUNTLESS_USER_COMPLETED_ALARMS_TUTORIAL,
            Boolean::class.java,
            null
        ) ?: false

    }

    /**
     * Requires mode "accountless" plus the three accountless step flags.
     */
    private fun isAccountlessOnboardingComplete(): Boolean {
        return isAccountless() &&
                isAccountlessUnitsOfMeasureCompleted() &&
                isAccountlessGlucoseReadingCompleted() &&
                isAccountlessAlarmsTutorialCompleted()
    }

    /**
     * Routes by isAccountUserSignedIn, so an account user who has not accepted the agreements yet
     * records progress under the accountless keys. The two methods below route the same way.
     */
    fun completeGlucoseReading() {
        if (isAccountUserSignedIn()) {
            setSignInGlucoseReadingCompleted(true)
        } else {
            setAccountlessGlucoseReadingCompleted(true)
        }
    }

    fun completeUnitsOfMeasure() {
        if (isAccountUserSignedIn()) {
            setSignInUnitsOfMeasureCompleted(true)
        } else {
            setAccountlessUnitsOfMeasureCompleted(true)
        }
    }

    fun completeAlarmsTutorial() {
        if (isAccountUserSignedIn()) {
            setSignInAlarmsTutorialCompleted(true)
        } else {
            setAccountlessAlarmsTutorialCompleted(true)
        }
    }

    /**
     * Reads the profile email straight from config on each access and gives an empty string when
     * it is missing or not text.
     */
    val email : String
        get() = appConfig.retrieveConfigurationForKey(UserProfileKeys.Email.rawValue) as? String ?: ""

    /**
     * The getter returns accountId, while the setter writes the given value into userToken and
     * saves through setAccountLoginInfo. With no login info it calls setAccountLoginInfo(null),
     * which empties the cache and reloads from config on the next read.
     */
    var accountId : String?
        get(){
            return getAccountLoginInfo()?.accountId
        }
        set(accountId) {
            val info = getAccountLoginInfo()
            info?.apply {
                userToken = accountId
            }
            setAccountLoginInfo(info)
        }

    /**
     * Reads preferences only while the cache is empty; with nothing stored the result is
     * NavigateSignIn, and that default is not written back.
     */
    fun getAccountStage(): AccountStage {
        if (accountStageCache == null) {
            accountStageCache = preferences.read(
                PREFKEY_ACCOUNT_STAGE,
                AccountStage::class.java,
                null)
        }
        return accountStageCache ?: AccountStage.NavigateSignIn
    }
    fun setAccountStage(value: AccountStage) {
        accountStageCache = value
        preferences.set(PREFKEY_ACCOUNT_STAGE, value)
    }
    fun getSkipCreateAnAccount(): Boolean? {
        return skipCreateAnAccount
    }

    fun setSkipCreateAnAccount(status: Boolean?) {
        skipCreateAnAccount=status
    }

     fun isAccountUserHipaaStatus(): Boolean {
        return accountUserHIPAAStatus
     }

     fun setAccountUserHipaaStatus(status:Boolean) {
        accountUserHIPAAStatus=status
     }
    fun isAccountUserRweStatus(): Boolean {
        return accountUserRWEStatus
    }

    fun setAccountUserRweStatus(status:Boolean) {
        accountUserRWEStatus =status
    }

     fun isSignInOptional() : Boolean  {
        return appConfig.retrieveConfigurationForKey(UserSettingsKeys.SignInOptional.toString()).toString().toBoolean()
    }

    fun isRweOptional() : Boolean {
        // Unlike the other switches, only a text value is parsed here; a missing or non-text entry
        // gives false. It gates every RWE consent method in this object.
        return (appConfig.retrieveConfigurationForKey(UserSettingsKeys.RWEOptional.name) as? String)?.toBoolean() ?: false
    }

    /**
     * True only for an agreed account user in a configuration where sign-in is optional.
     */
    fun isAccountSignInOptional() : Boolean {
        return isAccountUserSignedIn() && isSignInOptional()
    }

    /**
     * Sets the receiver id, derived from the account id when fromAccount is set
     */
    fun updateReceiverId(fromAccount: Boolean) {
        // With fromAccount set and an account id present, the id is derived from that account id;
        // otherwise a new id is made. onSignOut passes false, so signing out always produces a new
        // receiver id.
        var account: AccountLoginInfo? = getAccountLoginInfo()
        var receiverId = account?.accountId
        receiverId = if (receiverId != null && fromAccount) {
            AppHelper.receiverIdFromAccount(receiverId)
        } else {
            AppHelper.newReceiverId()
        }
        AppCore.setReceiverID(receiverId)
    }

    /**
     * on sign in success
     */
    override fun onSignIn(accountLoginInfo: AccountLoginInfo) {
        // The previous account is read before the token is cleared, so its domain data is still
        // the one that was stored.
        val lastUserAccount = getAccountLoginInfo()
        domainDataLastSignInAccount = DomainData(lastUserAccount?.domainData)
        // clear the token of the current account
        accountId = null
        // Null here means nothing is cached or stored. In that case a finished onboarding means
        // the stored last account id is kept as the previous account; otherwise the current, now
        // token-less, info becomes the previous account and its id is saved.
        if (getAccountLoginInfo() == null && isOnboardingComplete()) {
            setLastAccountLoginInfo(loadLastLoginAccountInfo())
        } else {
            setLastAccountLoginInfo(getAccountLoginInfo())
        }
        // Caches and persists the new account before the mode changes, so profile data is in place
        // when the signed-in mode is set.
        setAccountLoginInfo(accountLoginInfo)
        // The old mode must be saved before the new mode overwrites it; isLastAccountless and
        // onSignOut depend on it to return to accountless use.
        saveLastUserAccountMode(getUserAccountMode())
        setUserAccountMode("accountUser_SignedIn")
        // store signing account
        val signInAccount = DomainData(accountLoginInfo.domainData)
        setDomainDataSignInAccount(signInAccount)
    }

    /**
     * on sign out
     */
    fun onSignOut() {
        // Called with false, so a fresh receiver id is made rather than one tied to the departing
        // account.
        updateReceiverId(false)
        // Puts the previous account back as the current one and persists it, then clears its token
        // so hasAccountUser becomes false.
        setAccountLoginInfo(getLastAccountLoginInfo())
        accountId = null
        // When sign-in is optional and the user was accountless before signing in, accountless
        // mode comes back with its three onboarding steps marked done, so isOnboardingComplete
        // holds without repeating them. All other cases become signed out.
        if (isSignInOptional()) {
            if (isLastAccountless()) {
                setUserAccountMode("accountless")
                setAccountlessUnitsOfMeasureCompleted(true)
                setAccountlessGlucoseReadingCompleted(true)
                setAccountlessAlarmsTutorialCompleted(true)
            } else {
                setUserAccountMode("accountUser_SignedOut")
            }
        } else {
            setUserAccountMode("accountUser_SignedOut")
        }
    }

    /**
     * Turns off feature flags, resets the bootstrapper and alarm engine, marks patch setup as not
     * initialized, reloads default alarms and device mode 0, and then applies the configured alarm
     * defaults. The defaults go last so that nothing reset earlier clears them.
     */
    fun resetAccountState() {
        FeatureFlags.setEnabled(false)
        Bootstrapper.reset()
        Bootstrapper.alarmEngine.resetEngine()
        PatchBootstrapManager.isInitialized = false
        AlarmSettings.retrieveDefaultAlarms()
        DeviceSettings.retrieveDefaultDeviceMode(0)
        restoreDefaultAlarmSettings()
    }

    /**
     * Each alarm is configured only when its config entries are present. The entries are cast to
     * text and parsed, so enabled flags read as booleans and thresholds as doubles. Every call
     * uses the custom range profile.
     */
    private fun restoreDefaultAlarmSettings() {
        val defaultSignalLossAlarm =
            AppConfig.retrieveConfigurationForKey(UserSettingsKeys.SignalLossAlarmDefaultEnabled.toString())
        val defaultHighGlucose =
            AppConfig.retrieveConfigurationForKey(UserSettingsKeys.HighAlarmDefaultEnabled.toString())
        val defaultHighGlucoseValue =
            AppConfig.retrieveConfigurationForKey(UserSettingsKeys.HighAlarmDefaultThreshold.toString())
        val defaultLowGlucose =
            AppConfig.retrieveConfigurationForKey(UserSettingsKeys.LowAlarmDefaultEnabled.toString())
        val defaultLowGlucoseValue =
            AppConfig.retrieveConfigurationForKey(UserSettingsKeys.LowAlarmDefaultThreshold.toString())
        val defaultDoNotLowGlucose =
            AppConfig.retrieveConfigurationForKey(UserSettingsKeys.FixedLowAlarmDefaultEnabled.toString())
        val defaultDoNotLowGlucoseThreshold =
            AppConfig.retrieveConfigurationForKey(UserSettingsKeys.FixedLowAlarmDefaultThreshold.toString())
        // The fixed-low enabled flag is computed once and passed as the last argument to every
        // configureAlarm call, not only to the fixed-low one.
        val defaultDoNotLowGlucoseValue = defaultDoNotLowGlucose.toString().toBoolean()
        if (defaultSignalLossAlarm != null) {
            // Signal loss has no threshold value, so -0.0 and zero limits are passed.
            AlarmSettings.configureAlarm(
                GlucoseRangeType.signalLoss.code,
                (defaultSignalLossAlarm as String).toBoolean(),
                -0.0,
                RangeProfile.custom.profileId,
                RangeProfile.custom.getRangeFor(GlucoseRangeType.signalLoss),
                0.0,
                0.0,
                defaultDoNotLowGlucoseValue
            )
        }
        if (defaultHighGlucose != null && defaultHighGlucoseValue != null) {
            AlarmSettings.configureAlarm(
                GlucoseRangeType.highGlucose.code,
                (defaultHighGlucose as String).toBoolean(),
                (defaultHighGlucoseValue as String).toDouble(),
                RangeProfile.custom.profileId,
                RangeProfile.custom.getRangeFor(GlucoseRangeType.highGlucose),
                0.0,
                0.0,
                defaultDoNotLowGlucoseValue
            )
        }
        if (defaultLowGlucose != null && defaultLowGlucoseValue != null) {
            AlarmSettings.configureAlarm(
                GlucoseRangeType.lowGlucose.code,
                (defaultLowGlucose as String).toBoolean(),
                (defaultLowGlucoseValue as String).toDouble(),
                RangeProfile.custom.profileId,
                RangeProfile.custom.getRangeFor(GlucoseRangeType.lowGlucose),
                0.0,
                0.0,
                defaultDoNotLowGlucoseValue
            )
        }
        // The fixed-low alarm is added only when it is enabled by default and a threshold exists;
        // the threshold is passed both as the alarm value and as the following limit argument.
        if (defaultDoNotLowGlucoseValue && defaultDoNotLowGlucoseThreshold != null) {
            AlarmSettings.configureAlarm(
                GlucoseRangeType.fixedLowGlucose.code,
                defaultDoNotLowGlucose.toString().toBoolean(),
                (defaultDoNotLowGlucoseThreshold as String).toDouble(),
                RangeProfile.custom.profileId,
                RangeProfile.custom.getRangeFor(GlucoseRangeType.fixedLowGlucose),
                defaultDoNotLowGlucoseThreshold.toString().toDouble(),
                0.0,
                defaultDoNotLowGlucose.toString().toBoolean()
            )
        }
    }
    /**
     * Sets the reporting limits to 40–500 mg and the target range to 70–180 mg.
     */
    fun configureGlucoseRanges() {
        GlucoseSettings.setMinReportingRangeMg(40)
        GlucoseSettings.setMaxReportingRangeMg(500)

        GlucoseSettings.setMaxGlucoseRangeMg(180)
        GlucoseSettings.setMinGlucoseRangeMg(70)
    }

    /**
     * After updating the cache it reads back through getAccountLoginInfo. A null argument
     * therefore reloads whatever the config holds and, if that is non-null, saves it again; a
     * non-null argument is written to config.
     */
    fun setAccountLoginInfo(user: AccountLoginInfo?) {
        accountLoginInfoRamCache = user
        // update in configuration database
        if (getAccountLoginInfo() != null) {
            saveAccountInfoToConfig(getAccountLoginInfo())
        }
    }

    /**
     * Stores the previous account in RAM and saves only its accountId to shared preferences; a
     * null account or null id is saved as an empty string.
     */
    fun setLastAccountLoginInfo(account: AccountLoginInfo?) {
        lastAccountLoginInfoRamCache = account
        saveLastLoginAccountId(account)
    }

    /**
     * Lazy load; when no last id is stored this stays null and the lookup repeats on each call.
     */
    fun getLastAccountLoginInfo(): AccountLoginInfo? {
        if (lastAccountLoginInfoRamCache == null) {
            lastAccountLoginInfoRamCache = loadLastLoginAccountInfo()
        }
        return lastAccountLoginInfoRamCache
    }

    /**
     * Rebuilds a minimal AccountLoginInfo holding only the accountId; no token or profile fields
     * are kept for the previous account.
     */
    private fun loadLastLoginAccountInfo(): AccountLoginInfo? {
        val lastAccountId = Bootstrapper.sharedPreferences().getString("LAST_USER_LOGIN_ACCOUNT_ID", "")
        return if (lastAccountId.isNullOrEmpty()) {
            null
        } else AccountLoginInfo().apply {
            accountId = Bootstrapper.sharedPreferences().getString("LAST_USER_LOGIN_ACCOUNT_ID", "")
        }
    }

    fun isLastUserLoginAccountChanged(): Boolean {
        val userAccountHasSignedOut: Boolean = Bootstrapper.sharedPreferences().getBoolean("LAST_USER_ACCOUNT_ID", true)
        val accountId: String? = Bootstrapper.sharedPreferences().getString("LAST_USER_LOGIN_ACCOUNT_ID", "")
        // True only when a last id is stored, current login info exists, the
        // "LAST_USER_ACCOUNT_ID" flag (default true) is set, and the stored id differs from the
        // current accountId. For example stored "A" with current "B" gives true, and stored "A"
        // with current "A" gives false.
        return !(accountId.isNullOrEmpty() || getAccountLoginInfo() == null || !userAccountHasSignedOut) && accountId != getAccountLoginInfo()?.accountId
    }

    /**
     * Lazily loads from app config; the result stays null when neither a token nor an email is
     * stored.
     */
    fun getAccountLoginInfo(): AccountLoginInfo? {
        if (accountLoginInfoRamCache == null) {
            accountLoginInfoRamCache = loadAccountFromConfig()
        }
        return accountLoginInfoRamCache
    }

    /**
     * False when no last id is stored; otherwise true only if the current accountId equals it.
     */
    fun isLastLoginAccount(): Boolean {
        val accountId: String? = Bootstrapper.sharedPreferences().getString("LAST_USER_LOGIN_ACCOUNT_ID", "")
        return if (accountId.isNullOrEmpty()) {
            false
        } else
            getAccountLoginInfo()?.accountId == accountId
    }

    /**
     * Only checks that a last login id exists, without comparing it with the current account.
     */
    fun hasLastLoginAccountId() : Boolean {
        val accountId: String? = Bootstrapper.sharedPreferences().getString("LAST_USER_LOGIN_ACCOUNT_ID", "")
        return !accountId.isNullOrEmpty()
    }

    /**
     * Same as isLastLoginAccount except that an empty stored id counts as a match (true).
     */
    fun isLastLoginAccountOrUnset() : Boolean {
        val accountId: String? = Bootstrapper.sharedPreferences().getString("LAST_USER_LOGIN_ACCOUNT_ID", "")
        return if (accountId.isNullOrEmpty()) {
            true
        }
        else
            isLastLoginAccount()
    }

    /**
     * A missing or empty previous mode counts as not accountless.
     */
    fun isLastAccountless(): Boolean {
        val lastAccountModeInfo = readLastUserAccountMode()
        return if (lastAccountModeInfo.isNullOrEmpty()) {
            false
        } else
            lastAccountModeInfo == "accountless"
    }

    /**
     * Builds the login info from profile config rows. A stored token or email alone is enough to
     * create it, so a token-less profile can still return an object.
     */
    private fun loadAccountFromConfig(): AccountLoginInfo? {
        val tokenString = appConfig.retrieveConfigurationForKey(UserProfileKeys.UserToken.rawValue) as? String
        val emailString = appConfig.retrieveConfigurationForKey(UserProfileKeys.Email.rawValue) as? String
        if (!tokenString.isNullOrEmpty() || !emailString.isNullOrEmpty()) {
            val user = AccountLoginInfo()
            user.apply {
                userToken = tokenString
                accountId = appConfig.retrieveConfigurationForKey(UserProfileKeys.AccountId.rawValue) as? String
                firstName = appConfig.retrieveConfigurationForKey(UserProfileKeys.FirstName.rawValue) as? String
                lastName = appConfig.retrieveConfigurationForKey(UserProfileKeys.LastName.rawValue) as? String
                guardianFirstName = appConfig.retrieveConfigurationForKey(UserProfileKeys.GuardianFirstName.rawValue) as? String
                guardianLastName = appConfig.retrieveConfigurationForKey(UserProfileKeys.GuardianLastName.rawValue) as? String
                userName = appConfig.retrieveConfigurationForKey(UserProfileKeys.UserName.rawValue) as? String
                val dob: String? = appConfig.retrieveConfigurationForKey(UserProfileKeys.DateOfBirth.rawValue) as? String
                var dateOfBirth: LocalDate? = null
                // A missing or unparseable birth date quietly becomes null instead of failing the
                // whole load.
                try {
                    dateOfBirth = dob?.let { DateTime(it).toLocalDate() }
                } catch (exception:IllegalArgumentException) {}
                this.dateOfBirth = dateOfBirth

                email = appConfig.retrieveConfigurationForKey(UserProfileKeys.Email.rawValue) as? String
                timezone = appConfig.retrieveConfigurationForKey(UserProfileKeys.Timezone.rawValue) as? String
                domainData = appConfig.retrieveConfigurationForKey(UserProfileKeys.DomainData.rawValue) as? String
                culture = appConfig.retrieveConfigurationForKey(UserProfileKeys.Culture.rawValue) as? String

                // A missing or non-numeric minor rule falls back to 0, and consent values that are
                // not numbers become null.
                val minorRule: String = appConfig.retrieveConfigurationForKey(UserProfileKeys.MinorRule.rawValue) as? String ?: "0"
                this.minorRule = minorRule.toIntOrNull() ?: 0
                consentInfo = ConsentInfo(
                    rweConsent = (appConfig.retrieveConfigurationForKey(UserProfileKeys.RweConsent.rawValue) as? String)?.toLongOrNull(),
                    hipaaConsent = (appConfig.retrieveConfigurationForKey(UserProfileKeys.HipaaConsent.rawValue) as? String)?.toLongOrNull(),
                )
            }
            return user
        } else {
            return null
        }
    }

    /**
     * Writes every field; null fields become empty strings and null consents become "0", so a null
     * user blanks the whole stored profile.
     */
    private fun saveAccountInfoToConfig(user: AccountLoginInfo?) {
        saveProfileKey(UserProfileKeys.UserToken, user?.userToken ?: "")
        saveProfileKey(UserProfileKeys.AccountId, user?.accountId ?: "")
        saveProfileKey(UserProfileKeys.FirstName, user?.firstName ?: "")
        saveProfileKey(UserProfileKeys.LastName, user?.lastName ?: "")
        saveProfileKey(UserProfileKeys.GuardianFirstName, user?.guardianFirstName ?: "")
        saveProfileKey(UserProfileKeys.GuardianLastName, user?.guardianLastName ?: "")
        saveProfileKey(UserProfileKeys.UserName, user?.userName ?: "")
        saveProfileKey(UserProfileKeys.Email, user?.email ?: "")
        saveProfileKey(UserProfileKeys.DateOfBirth, user?.dateOfBirth?.toString() ?: "")
        saveProfileKey(UserProfileKeys.Culture, user?.culture ?: "")
        saveProfileKey(UserProfileKeys.Timezone, user?.timezone ?: "")
        saveProfileKey(UserProfileKeys.DomainData, user?.domainData ?: "")
        saveProfileKey(UserProfileKeys.MinorRule, user?.minorRule?.toString() ?: "")
        saveProfileKey(UserProfileKeys.RweConsent, user?.consentInfo?.rweConsent?.toString() ?: "0")
        saveProfileKey(UserProfileKeys.HipaaConsent, user?.consentInfo?.hipaaConsent?.toString() ?: "0")
    }

    private fun saveLastLoginAccountId(account: AccountLoginInfo?) {
        // apply() writes asynchronously, but readers going through the same SharedPreferences
        // instance see the new value right away.
        Bootstrapper.sharedPreferences().edit().putString("LAST_USER_LOGIN_ACCOUNT_ID", account?.accountId ?: "").apply()
    }
    /**
     * Only existing config rows are updated; if a key has no row the value is silently dropped.
     */
    private fun saveProfileKey(key: UserProfileKeys, value: String) {
        val entity: AppConfigEntity? = AppConfigDao.getConfig(key.rawValue)
        entity?.apply {
            configValue = value
            AppConfigDao.save(this)
        }
    }

    /**
     * Only a numeric value greater than 0 counts as consent; missing, non-numeric, 0 or negative
     * values give false.
     */
    fun hasHipaaConsent(): Boolean {
        val accountHipaaConsentStr = appConfig.retrieveConfigurationForKey(UserProfileKeys.HipaaConsent.rawValue) as? String
        val hipaaConsent = accountHipaaConsentStr?.toLongOrNull()
        return hipaaConsent != null && hipaaConsent > 0
    }

    fun getAccountProfile() : AccountProfile? {
        return loadAccountProfileFromConfig()
    }

    fun saveAccountProfile(accountProfile: AccountProfile?) {
        saveAccountProfileToConfig(accountProfile)
    }

    private fun loadAccountProfileFromConfig(): AccountProfile? {
        val tokenString = appConfig.retrieveConfigurationForKey(UserProfileKeys.UserToken.rawValue) as? String
        // Unlike loadAccountFromConfig, this needs a non-empty token, and it reads country but not
        // culture, domain data or consents.
        if (!tokenString.isNullOrEmpty() ) {
            val user = AccountProfile()
            user.apply {
                accountId = appConfig.retrieveConfigurationForKey(UserProfileKeys.AccountId.rawValue) as? String
                firstName = appConfig.retrieveConfigurationForKey(UserProfileKeys.FirstName.rawValue) as? String
                lastName = appConfig.retrieveConfigurationForKey(UserProfileKeys.LastName.rawValue) as? String
                guardianFirstName = appConfig.retrieveConfigurationForKey(UserProfileKeys.GuardianFirstName.rawValue) as? String
                guardianLastName = appConfig.retrieveConfigurationForKey(UserProfileKeys.GuardianLastName.rawValue) as? String
                userName = appConfig.retrieveConfigurationForKey(UserProfileKeys.UserName.rawValue) as? String
                val dob: String? = appConfig.retrieveConfigurationForKey(UserProfileKeys.DateOfBirth.rawValue) as? String
                var dateOfBirth: LocalDate? = null
                try {
                    dateOfBirth = dob?.let { DateTime(it).toLocalDate() }
                } catch (exception:IllegalArgumentException) {}
                this.dateOfBirth = dateOfBirth

                email = appConfig.retrieveConfigurationForKey(UserProfileKeys.Email.rawValue) as? String
                country = appConfig.retrieveConfigurationForKey(UserProfileKeys.Country.rawValue) as? String
                timezone = appConfig.retrieveConfigurationForKey(UserProfileKeys.Timezone.rawValue) as? String

            }
            return user
        } else {
            return null
        }
    }
    /**
     * Writes profile fields but leaves the token, domain data, minor rule and consents untouched;
     * culture is written even though the load method does not read it back.
     */
    private fun saveAccountProfileToConfig(user: AccountProfile?) {
        saveProfileKey(UserProfileKeys.AccountId, user?.accountId ?: "")
        saveProfileKey(UserProfileKeys.FirstName, user?.firstName ?: "")
        saveProfileKey(UserProfileKeys.LastName, user?.lastName ?: "")
        saveProfileKey(UserProfileKeys.GuardianFirstName, user?.guardianFirstName ?: "")
        saveProfileKey(UserProfileKeys.GuardianLastName, user?.guardianLastName ?: "")
        saveProfileKey(UserProfileKeys.UserName, user?.userName ?: "")
        saveProfileKey(UserProfileKeys.Email, user?.email ?: "")
        saveProfileKey(UserProfileKeys.Country, user?.country ?: "")
        saveProfileKey(UserProfileKeys.DateOfBirth, user?.dateOfBirth?.toString() ?: "")
        saveProfileKey(UserProfileKeys.Culture, user?.culture ?: "")
        saveProfileKey(UserProfileKeys.Timezone, user?.timezone ?: "")
    }

    /**
     * Memory-only store, set during onSignIn with the new account's domain data.
     */
    fun setDomainDataSignInAccount(value: DomainData?) {
        domainDataSignInAccount = value
    }
    override fun getDomainDataSignInAccount(): DomainData? {
        return domainDataSignInAccount
    }
    override fun isDomainDataValid(): Boolean {
        val gson = Gson()
        // Parses the current account's domainData JSON; with no account or no domain data, Gson
        // returns null and the result is false.
        val domainData: DomainData? = gson.fromJson(getAccountLoginInfo()?.domainData, DomainData::class.java)
        // Valid only when domainId exists and is exactly 9 characters long, for example a
        // 9-character id gives true and an 8-character one gives false.
        return domainData?.domainId != null && domainData?.domainId?.length == 9
    }
}
