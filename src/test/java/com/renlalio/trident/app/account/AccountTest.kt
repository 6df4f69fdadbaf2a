package com.renlalio.trident.app.account

import com.renlalio.trident.app.account.session.AccountLoginInfo
import com.renlalio.trident.app.account.session.AccountManager
import com.renlalio.trident.app.account.session.ConsentInfo
import com.renlalio.trident.app.account.session.ConsentStatus
import com.renlalio.trident.app.agreements.data.AgreementsManager
import com.renlalio.trident.app.auth.validation.PasswordValidationHandler
import com.renlalio.trident.app.auth.validation.PasswordValidationHandler.ValidationResult
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys.UserSettingsKeys
import com.renlalio.trident.app.core.sensor.PatchBootstrapManager
import com.renlalio.trident.app.frameworks.storage.preference.Preferences
import com.renlalio.trident.app.glucose.GlucoseRangeType
import com.renlalio.trident.app.glucose.GlucoseSettings
import com.renlalio.trident.app.services.labeling.LabelingUtil
import com.renlalio.trident.app.settings.limits.AccountStatusViewModel
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.account.session.credentials.CredentialForm
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LocalServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /** AccountManager as a restarted app has it: its caches and stored answers empty. */
    @Before
    fun restartAccountManager() {
        for (field in AccountManager::class.java.declaredFields) {
            field.isAccessible = true
            if (field.name == "preferences") (field.get(AccountManager) as Preferences).sharedPreferences.edit().clear().commit()
            else if (field.name.endsWith("Cache")) field.set(AccountManager, null)
        }
        AgreementsManager.privacyNoticeAgreementUpdate = false
    }

    private fun signInAs(token: String, accountId: String, rweConsent: Long? = null) = AccountManager.onSignIn(AccountLoginInfo().apply {
        userToken = token
        this.accountId = accountId
        firstName = "Ann"
        consentInfo = ConsentInfo(rweConsent, 0)
    })

    @Test
    fun signInChecksThePasswordOnTheServerAndSignsTheAccountIn() = LocalServer(https = true).use { server ->
        server.accounts["ann"] = LocalServer.Account("s3cret", "A-1", "Ann", "Lee", "ann@example.org", rweConsent = 1)
        AppConfig.loadConfigRuntime("NewYuUrl", server.url("/"))
        AppConfig.loadConfigRuntime(UserSettingsKeys.RWEOptional.name, "true")
        AccountManager.setUserAcceptedAgreements(true)
        val handler = PasswordValidationHandler(Bootstrapper.getServiceDirectory())

        val wrong = runBlocking { handler.validate(CredentialForm("ann", "guess")).toList() }
        assertEquals(ValidationResult.Loading, wrong[0])
        assertEquals("Wrong user name or password", (wrong[1] as ValidationResult.Error).errorMessage)
        assertFalse(AccountStatusViewModel().isAccountReady())
        assertFalse(AccountStatusViewModel().isLoggedIn())

        val right = runBlocking { handler.validate(CredentialForm("ann", "s3cret")).toList() }
        assertEquals(listOf(ValidationResult.Loading, ValidationResult.Success), right)
        // the authentication event signs the account in on the bus's thread
        repeat(50) { if (!AccountManager.hasAccountUser()) Thread.sleep(100) }
        assertTrue(AccountStatusViewModel().isAccountReady())
        assertTrue(AccountStatusViewModel().isLoggedIn())
        assertEquals("accountUser_SignedIn", AccountManager.getUserAccountMode())
        assertEquals("authenticateUser", AccountManager.getSignInType())
        val profile = AccountManager.getAccountProfile()!!
        assertEquals("A-1", profile.accountId)
        assertEquals("Lee", profile.lastName)
        assertEquals("ann@example.org", AccountManager.email)
        // the research consent the server holds counts as given
        assertFalse(AccountManager.needsRweNotice())
    }

    @Test
    fun signOutKeepsTheLastAccountAndResetRestoresTheDefaults() {
        signInAs("t-1", "A-1")
        signInAs("t-2", "B-2")
        assertTrue(AccountManager.hasAccountUser())
        assertFalse(AccountManager.isLastLoginAccount())
        AccountManager.onSignOut()
        assertFalse(AccountManager.hasAccountUser())
        assertEquals("accountUser_SignedOut", AccountManager.getUserAccountMode())
        // the last account is back, without its token
        assertEquals("A-1", AccountManager.accountId)
        assertTrue(AccountManager.isLastLoginAccount())

        // as at the first start, with no alarm-default rows
        AppConfig.clearAllConfiguration()
        AccountManager.resetAccountState()
        mapOf(
            UserSettingsKeys.HighAlarmDefaultEnabled to "true", UserSettingsKeys.HighAlarmDefaultThreshold to "250",
            UserSettingsKeys.LowAlarmDefaultEnabled to "false", UserSettingsKeys.LowAlarmDefaultThreshold to "70",
            UserSettingsKeys.FixedLowAlarmDefaultEnabled to "true", UserSettingsKeys.FixedLowAlarmDefaultThreshold to "55",
            UserSettingsKeys.SignalLossAlarmDefaultEnabled to "true",
        ).forEach { (key, value) -> AppConfig.loadConfigRuntime(key.toString(), value) }
        PatchBootstrapManager.isInitialized = true
        AccountManager.resetAccountState()
        val high = AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.highGlucose.value)!!
        assertEquals(true, high.enabled)
        assertEquals(250.0, high.threshold, 0.0)
        assertEquals(false, AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.lowGlucose.value)!!.enabled)
        assertEquals(55.0, AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.fixedLowGlucose.value)!!.threshold, 0.0)
        assertEquals(true, AppConfig.retrieveAlarmConfigForType(GlucoseRangeType.signalLoss.value)!!.enabled)
        assertFalse(PatchBootstrapManager.isInitialized)

        GlucoseSettings.setMinGlucoseRangeMg(90)
        GlucoseSettings.setMaxReportingRangeMg(400)
        AccountManager.configureGlucoseRanges()
        assertEquals(70, GlucoseSettings.minGlucoseRangeMg)
        assertEquals(180, GlucoseSettings.maxGlucoseRangeMg)
        assertEquals(40, GlucoseSettings.minReportingRangeMg)
        assertEquals(500, GlucoseSettings.maxReportingRangeMg)
    }

    @Test
    fun noticesAndConsentsFollowWhatWasAccepted() {
        AppConfig.loadConfigRuntime(UserSettingsKeys.RWEOptional.name, "true")
        AppConfig.loadConfigRuntime(UserSettingsKeys.EnableHIPAA.toString(), "false")
        AccountManager.setUserAccountMode("accountless")
        assertFalse(AccountManager.needsSignInFlow())
        assertTrue(AccountManager.needsPrivacyNotice())
        assertTrue(AccountManager.needsRweNotice())
        AccountManager.setPrivacyNotice(true)
        AccountManager.setRweStatus(true)
        assertFalse(AccountManager.needsPrivacyNotice())
        assertFalse(AccountManager.needsRweNotice())
        assertEquals(ConsentStatus(true, null), AccountManager.getConsentStatus())

        // a signed-in account: the notices it accepted count, and its research consent is recorded with it
        signInAs("t-1", "A-1", rweConsent = 0)
        assertTrue(AccountManager.needsRweNotice())
        assertTrue(AccountManager.needsPrivacyNotice())
        Bootstrapper.accountSettings().privacyNoticeAccepted = true
        assertFalse(AccountManager.needsPrivacyNotice())
        AccountManager.setRweStatus(true)
        AccountManager.setAccountLoginInfo(null)
        assertEquals(1L, AccountManager.getAccountLoginInfo()!!.consentInfo!!.rweConsent)
        assertFalse(AccountManager.needsRweNotice())

        // the server has a newer privacy notice than the one accepted: it is asked for again
        LocalServer(https = true).use { server ->
            AppConfig.loadConfigRuntime("LabelingUrl", server.url("/"))
            server.files["/Agreement/privacy_notice/version"] = "4"
            server.files["/Agreement/privacy_notice/en-US.html"] = "<p>Privacy 4</p>"
            LabelingUtil.setAgreementPnVersion("3")
            runBlocking { AgreementsManager.checkAgreements() }
        }
        assertTrue(AccountManager.isPrivacyNoticeUpdated())
        assertTrue(AccountManager.needsPrivacyNotice())
    }
}
