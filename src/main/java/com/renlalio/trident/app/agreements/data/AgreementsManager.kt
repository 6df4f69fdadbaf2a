/*
 * Keeps the user's agreement progress, per-document notice dates and acceptance answers in
 * preferences, and refreshes the latest terms of use, privacy notice and phone warnings documents
 * from the labeling service. checkAgreements runs the three fetches concurrently on the IO
 * dispatcher. Each fetch stores its returned info and update flag in memory. The shared
 * agreementsUpdatedDate is stamped only when no fetch failed. The single registered observer is
 * then notified, and the shared UpdateAgreements stage is returned to Idle.
 * refreshAgreementsIfNeeded runs this only when that stamp is over 24 hours old and a stored
 * sensor ending time has passed.
 */
package com.renlalio.trident.app.agreements.data

import com.renlalio.trident.app.account.session.ConsentInfo
import com.renlalio.trident.app.core.alarms.model.UpdateAgreements
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.services.labeling.LabelingService
import com.renlalio.trident.app.startup.Bootstrapper
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

object AgreementsManager: ConsentObserver
{
    // Each getter resolves through Bootstrapper on every access, so nothing is captured when the
    // object is first initialised.
    private val labelingUtil
        get() = Bootstrapper.labelingUtil

    // These versions may be null, in which case the matching getCached*Path function returns null
    // without calling the service.
    private val hipaaVersion
        get() = labelingUtil.getAgreementHipaaVersion()

    private val phoneWarningsVersion
        get() = labelingUtil.getAgreementPhoneWarningsVersion()

    private val privacyNoticeVersion
        get() = labelingUtil.getAgreementPnVersion()

    private val termsOfUseVersion
        get() = labelingUtil.getAgreementTouVersion()

    private val consentSettings get() = Bootstrapper.consentSettings
    private val preferences get() = Bootstrapper.serviceProvider.storageService.preferences
    private val appConfig get() = Bootstrapper.appConfig
    private val labelingService get() = Bootstrapper.serviceProvider.labelingService

    private val updateAgreements = UpdateAgreements

    var agreementsStage: AgreementStage
        get()
        {
            // Returns the in-memory copy once one exists, so preferences are read at most until a
            // value is found or set.
            agreementsStageCache?.let { return it }
            agreementsStageCache =
                preferences.read(
                    PREFKEY_AGREEMENTS_STAGE,
                    AgreementStage::class.java,
                    null
                )

            // The NavigateCreateAnAccount default is not cached, so while nothing is stored every
            // read goes back to preferences.
            return agreementsStageCache ?: AgreementStage.NavigateCreateAnAccount
        }
        set(value)
        {
            // The cache is updated before the write so later reads in this process see the new
            // stage without touching preferences.
            agreementsStageCache = value

            preferences.set(PREFKEY_AGREEMENTS_STAGE, value)
        }

    // Only one observer is held; calling observeDocumentUpdates again replaces the previous
    // action, and the default does nothing.
    private var documentUpdateObserver: () -> Unit = {}

    fun observeDocumentUpdates(action: () -> Unit)
    {
        documentUpdateObserver = action
    }

    var agreementsUpdatedDate: Long
        get()
        {
            // A missing value reads as 0, so on a fresh install isAgreementOutdated24Hours reports
            // true and the first refresh check goes ahead.
            val value = preferences
                .read(PREFKEY_AGREEMENTS_UPDATED_DATE, Long::class.javaObjectType, null) ?: 0L
            return value
        }
        set(value)
        {
            preferences
                .set(PREFKEY_AGREEMENTS_UPDATED_DATE, value)
        }

    // Assigned only by checkUpdatedPhoneWarningsNotice and stays null until that fetch has
    // returned once.
    var phoneWarningsInfo : LabelingService.AgreementInfo? = null
        private set
    // Only the fetch sets this to true; nothing in this object resets it to false.
    var phoneWarningsUpdate  = false

    var phoneWarningsNoticeUpdatedDate: Long
        get()
        {
            val value = preferences
                .read(PREFKEY_PHONE_WARNINGS_NOTICE_UPDATED_DATE, Long::class.javaObjectType, null) ?: 0L
            return value
        }
        set(value)
        {
            preferences.set(PREFKEY_PHONE_WARNINGS_NOTICE_UPDATED_DATE, value)
        }

    fun updatePhoneWarningsNoticeDate()
    {
        phoneWarningsNoticeUpdatedDate = AppClock.currentTimeMillis()
        // The shared date gets the same timestamp, so recording a notice also postpones the next
        // 24-hour refresh.
        agreementsUpdatedDate = phoneWarningsNoticeUpdatedDate
    }

    var privacyNoticeAgreementInfo : LabelingService.AgreementInfo? = null
        private set
    var privacyNoticeAgreementUpdate  = false

    var privacyNoticeUpdatedDate: Long
        get()
        {
            val value = preferences
                .read(PREFKEY_PRIVACY_NOTICE_UPDATED_DATE, Long::class.javaObjectType, null) ?: 0L
            return value
        }
        set(value)
        {
            preferences
                .set(PREFKEY_PRIVACY_NOTICE_UPDATED_DATE, value)
        }

    fun updatePrivacyNoticeDate()
    {
        privacyNoticeUpdatedDate = AppClock.currentTimeMillis()
        agreementsUpdatedDate = privacyNoticeUpdatedDate
    }

    var termsOfUseAgreementInfo : LabelingService.AgreementInfo? = null
        private set
    var termsOfUseAgreementUpdate  = false

    var termsOfUseNoticeUpdatedDate: Long
        get()
        {
            val value = preferences
                .read(PREFKEY_TERMS_OF_USE_NOTICE_UPDATED_DATE, Long::class.javaObjectType, null) ?: 0L
            return value
        }
        set(value)
        {
            preferences
                .set(PREFKEY_TERMS_OF_USE_NOTICE_UPDATED_DATE, value)
        }

    fun updateTermsOfUseNoticeDate()
    {
        termsOfUseNoticeUpdatedDate = AppClock.currentTimeMillis()
        agreementsUpdatedDate = termsOfUseNoticeUpdatedDate
    }

    var hipaaNoticeUpdatedDate: Long
        get()
        {
            val value = preferences
                .read(PREFKEY_HIPAA_NOTICE_UPDATED_DATE, Long::class.javaObjectType, null) ?: 0L
            return value
        }
        set(value)
        {
            preferences
                .set(PREFKEY_HIPAA_NOTICE_UPDATED_DATE, value)
        }

    var hipaaAccepted: Boolean?
        get()
        {
            // When HIPAA is disabled the getter reports true whatever is stored; when enabled,
            // null means no answer has been saved.
            return if (isHipaaEnabled)
            {
                preferences
                    .read(
                        PREFKEY_HAS_ACCEPTED_HIPAA,
                        Boolean::class.javaObjectType,
                        null
                    )

            }
            else
                true
        }
        set(value)
        {
            // The setter writes even when HIPAA is disabled; setHipaaAcceptedIfEnabled is the path
            // that skips the write in that case.
            preferences
                .set(
                    PREFKEY_HAS_ACCEPTED_HIPAA,
                    value
                )
        }

    fun updateHipaaNoticeDate()
    {
        hipaaNoticeUpdatedDate = AppClock.currentTimeMillis()
        agreementsUpdatedDate = hipaaNoticeUpdatedDate
    }

    fun setHipaaAcceptedIfEnabled(value: Boolean?)
    {
        if (isHipaaEnabled)
        {
            hipaaAccepted = value
        }
    }

    var phoneWarningsAccepted: Boolean?
        get()
        {
            return preferences
                .read(
                    PREFKEY_HAS_ACCEPTED_PHONE_WARNINGS_NOTICE,
                    Boolean::class.javaObjectType,
                    null
                )

        }
        set(value)
        {
            preferences
                .set(
                    PREFKEY_HAS_ACCEPTED_PHONE_WARNINGS_NOTICE,
                    value
                )
        }

    var privacyNoticeAccepted: Boolean?
        get()
        {
            return preferences
                .read(
                    PREFKEY_HAS_ACCEPTED_PRIVACY_NOTICE,
                    Boolean::class.javaObjectType,
                    null
                )

        }
        set(value)
        {
            preferences
                .set(
                    PREFKEY_HAS_ACCEPTED_PRIVACY_NOTICE,
                    value
                )
        }

    var termsOfUseAccepted: Boolean?
        get()
        {
            return preferences
                .read(
                    PREFKEY_HAS_ACCEPTED_TERMS_OF_USE,
                    Boolean::class.javaObjectType,
                    null
                )

        }
        set(value)
        {
            preferences
                .set(
                    PREFKEY_HAS_ACCEPTED_TERMS_OF_USE,
                    value
                )
        }

    // Only a stored false is reset to null, so a declined answer can be asked again; true and null
    // stay as they are, and HIPAA and phone warnings are left untouched.
    fun clearDeclinedAcceptances()
    {
        if (termsOfUseAccepted == false)
        {
            termsOfUseAccepted = null
        }
        if (privacyNoticeAccepted == false)
        {
            privacyNoticeAccepted = null
        }
    }

    val isHipaaEnabled
        get() : Boolean
        {
            // The value is taken only if it is a String; any other type becomes null.
            val enableHipaa = appConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.EnableHIPAA.toString()) as? String

            // A missing or non-string setting counts as enabled; a string enables HIPAA only if it
            // equals "true" ignoring case, so "TRUE" enables it and "yes" disables it.
            return enableHipaa == null || enableHipaa.toBoolean()
        }

    // Each fetch sets its flag to true once the service call has returned.
    private var isPNRefreshAtAppLaunch = false
    private var isPhoneWarningsRefreshAtAppLaunch = false
    private var isTOURefreshAtAppLaunch = false
    fun setPrivacyNoticeRefreshAtLaunch(value: Boolean)
    {
        isPNRefreshAtAppLaunch = value
    }
    fun setPhoneWarningsRefreshAtLaunch(value: Boolean){isPhoneWarningsRefreshAtAppLaunch = value}
    fun setTermsOfUseRefreshAtLaunch(value: Boolean)
    {
        isTOURefreshAtAppLaunch = value
    }

    // In-memory mirror of the stored stage, filled lazily by the agreementsStage getter.
    private var agreementsStageCache: AgreementStage? = null

    // Values of this enum are stored in and read back from preferences by agreementsStage.
    enum class AgreementStage
    {
        NavigateCreateAnAccount,
        NavigateTermsOfUseNotice,
        NavigatePrivacyNotice,
        NavigateResearchNotice,
        NavigateHIPAANotice,
        NavigatePhoneWarningsNotice,
        PopGraph
    }
    var navigateBack = false
    var displayResearchLink = false
    var displayPrivacyNotice = false
    var displayTermsOfUseNotice = false

    enum class NoticeScope
    {
        All,
        None,
        TermsOfUseNotice,
        PrivacyNotice,
        PhoneWarningsNotice
    }

    override fun onConsentUpdated(consentsStatus: ConsentInfo)
    {
        // A non-null consent value is converted to Long, and any nonzero value counts as granted;
        // a null field leaves the stored state unchanged.
        consentsStatus.rweConsent?.toLong()?.let { consentSettings.setRweStatus(it != 0L) }
        // HIPAA consent from the server is ignored while HIPAA is disabled.
        if (isHipaaEnabled)
        {
            consentsStatus.hipaaConsent?.toLong()?.let { hipaaAccepted = it != 0L }
        }
    }

    val isAgreementOutdated24Hours get() : Boolean
    {
        val currentTimeMillis = AppClock.currentTimeMillis()
        // 86400000 ms is 24 hours, and the comparison is strict: updated at 1000000 and now
        // 87400000 gives exactly 86400000, which is false, while one millisecond later it is true.
        val isUpdatedOlderThan24Hours = ( currentTimeMillis - agreementsUpdatedDate) > 86400000L

        return isUpdatedOlderThan24Hours
    }

    private val hasSensorEnded get() : Boolean
    {
        val currentDate = Date().time
        // A missing ending time reads as 0, which counts as already ended; an ending time equal to
        // now also counts as ended.
        val endingDate = preferences.read("SENSOR_ENDING_AT", Long::class.javaObjectType, null) ?: 0L

        return endingDate <= currentDate
    }

    suspend fun checkAgreements()
    {
        // The work runs in GlobalScope and is joined, so the caller suspends until it finishes.
        // The job belongs to GlobalScope rather than to the caller, so cancelling the caller does
        // not stop it.
        GlobalScope.launch(Dispatchers.IO) {
            // A second call while a check is running returns without fetching, and its join
            // completes at once.
            if (updateAgreements.isInProgress)
            {
                return@launch
            }

            updateAgreements.setUpdateAgreementsStage(
                UpdateAgreements.UpdateAgreementsStage.InProgress
            )
            // Each job is a child of this launch and catches its own exception by cancelling
            // itself, so one failure does not cancel its siblings or the parent.
            val updateJobs = listOf(
                launchTermsOfUseUpdate(this),
                launchPrivacyNoticeUpdate(this),
                launchPhoneWarningsUpdateJob(this)
            )

            // Waits for all three jobs whether they completed or were cancelled.
            joinAll(*updateJobs.toTypedArray())

            // A failed fetch leaves its job cancelled, so the date is not stamped and the next
            // refreshAgreementsIfNeeded call tries again.
            if (updateJobs.none { it.isCancelled })
            {
                agreementsUpdatedDate = AppClock.currentTimeMillis()
            }

            // The observer is called even when a fetch failed, and it runs on an IO dispatcher
            // thread.
            documentUpdateObserver()
            updateAgreements.setUpdateAgreementsStage(
                UpdateAgreements.UpdateAgreementsStage.Idle
            )
        }.join()
    }

    private fun launchPhoneWarningsUpdateJob(scope: CoroutineScope) = scope.launch {
        try
        {
            checkUpdatedPhoneWarningsNotice()
        }
        catch(exc: Exception)
        {
            // Cancels this child job with the exception as the cause, using "Unknown" when the
            // exception has no message.
            cancel(exc.message ?: "Unknown", exc)
        }
    }

    private fun launchPrivacyNoticeUpdate(scope: CoroutineScope) = scope.launch {
        try
        {
            checkUpdatedPrivacyNotice()
        }
        catch(exc: Exception)
        {
            cancel(exc.message ?: "Unknown", exc)
        }
    }

    private fun launchTermsOfUseUpdate(scope: CoroutineScope) = scope.launch {
        try
        {
            checkUpdatedTermsOfUse()
        }
        catch(exc: Exception)
        {
            cancel(exc.message ?: "Unknown", exc)
        }
    }

    private suspend fun checkUpdatedPhoneWarningsNotice()
    {
        // Requests the document for the current default locale's language tag, such as "en-US",
        // under the "phone_warnings" key.
        val info = labelingService.getLatestAgreementAndCacheIt(
            Locale.getDefault().toLanguageTag(),
            "phone_warnings")

        // The flag and info are set only after the service call returns, so an exception keeps the
        // previous info.
        setPhoneWarningsRefreshAtLaunch(true)
        phoneWarningsInfo = info

        // A result that is not updated leaves an earlier true flag in place.
        if (info.updated)
        {
            phoneWarningsUpdate = true
        }
    }

    private suspend fun checkUpdatedPrivacyNotice()
    {
        val info = labelingService.getLatestAgreementAndCacheIt(
            Locale.getDefault().toLanguageTag(),
            "privacy_notice")

        setPrivacyNoticeRefreshAtLaunch(true)
        privacyNoticeAgreementInfo = info

        if (info.updated)
        {
            privacyNoticeAgreementUpdate = true
        }
    }

    private suspend fun checkUpdatedTermsOfUse()
    {
        val info = labelingService.getLatestAgreementAndCacheIt(
            Locale.getDefault().toLanguageTag(),
            "terms_of_use")

        setTermsOfUseRefreshAtLaunch(true)
        termsOfUseAgreementInfo = info

        if (info.updated)
        {
            termsOfUseAgreementUpdate = true
        }
    }

    // The same document keys used by the fetches are used to look up the cached file for the
    // labeling util's version.
    suspend fun getCachedHipaaPath(): String? = hipaaVersion?.let {
        labelingService.getCachedAgreementPath(
            "hipaa",
            it
        )
    }

    suspend fun getCachedPhoneWarningsPath(): String? = phoneWarningsVersion?.let {
        labelingService.getCachedAgreementPath(
            "phone_warnings",
            it
        )
    }

    suspend fun getCachedPrivacyNoticePath(): String? = privacyNoticeVersion?.let {
        labelingService.getCachedAgreementPath(
            "privacy_notice",
            it
        )
    }

    suspend fun getCachedTermsOfUsePath(): String? = termsOfUseVersion?.let {
        labelingService.getCachedAgreementPath(
            "terms_of_use",
            it
        )
    }

    // These strings are the stored preference keys, so changing one makes previously saved values
    // unreadable.
    private const val PREFKEY_AGREEMENTS_STAGE = "PREFKEY_AGREEMENTS_STAGE"
    private const val PREFKEY_AGREEMENTS_UPDATED_DATE = "PREFKEY_AGREEMENTS_UPDATED_DATE"
    private const val PREFKEY_PHONE_WARNINGS_NOTICE_UPDATED_DATE = "PREFKEY_PHONE_WARNINGS_NOTICE_UPDATED_DATE"
    private const val PREFKEY_PRIVACY_NOTICE_UPDATED_DATE = "PREFKEY_PRIVACY_NOTICE_UPDATED_DATE"
    private const val PREFKEY_TERMS_OF_USE_NOTICE_UPDATED_DATE = "PREFKEY_TERMS_OF_USE_NOTICE_UPDATED_DATE"
    private const val PREFKEY_HIPAA_NOTICE_UPDATED_DATE = "PREFKEY_HIPAA_NOTICE_UPDATED_DATE"
    private const val PREFKEY_HAS_ACCEPTED_HIPAA = "PREFKEY_HAS_ACCEPTED_HIPAA"
    private const val PREFKEY_HAS_ACCEPTED_PRIVACY_NOTICE = "PREFKEY_HAS_ACCEPTED_PRIVACY_NOTICE"
    private const val PREFKEY_HAS_ACCEPTED_PHONE_WARNINGS_NOTICE = "PREFKEY_HAS_ACCEPTED_PHONE_WARNINGS_NOTICE"
    private const val PREFKEY_HAS_ACCEPTED_TERMS_OF_USE = "PREFKEY_HAS_ACCEPTED_TERMS_OF_USE"

    suspend fun refreshAgreementsIfNeeded()
    {
        // Because && short-circuits, the sensor ending time is read only once the 24-hour window
        // has passed.
        if (isAgreementOutdated24Hours && hasSensorEnded)
        {
            checkAgreements()
        }
    }
}
