/*
 * Runs the onboarding agreement screens: terms of use, privacy notice, phone warnings, HIPAA and
 * research notices, and the hand-off to account creation, sign-in or sensor results. Each accept,
 * decline or action method reads flags from the account and agreements managers, writes acceptance
 * flags, sets the next AgreementsStage and, when the flow leaves the agreements graph, a
 * StartUpStage, and then emits an event on one of six LiveEvent streams that the UI observes. A
 * separate sensor-update path runs when the shared SensorPhysicalData step points at terms,
 * privacy or phone warnings. On that path acceptance only moves through those three notices and
 * ends at sensor results with the step set to UpdateComplete. The managers and singletons hold the
 * state, so within a method the flags and stages are written before the event is emitted.
 */
package com.renlalio.trident.app.ui.agreements.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renlalio.trident.app.core.alarms.model.TridentMainActivityManager
import com.renlalio.trident.app.core.managers.ApplicationStateManager
import com.renlalio.trident.app.core.state.application.ApplicationStatus
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.labeling.LabelingService
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.account.session.AccountManager
import com.renlalio.trident.app.account.session.AccountManager.AccountStage
import com.renlalio.trident.app.account.session.AccountStatusSource
import com.renlalio.trident.app.agreements.data.AgreementsManager
import com.renlalio.trident.app.agreements.data.AgreementsManager.AgreementsStage
import com.renlalio.trident.app.agreements.data.AgreementsManager.NoticeScope
import com.renlalio.trident.app.agreements.data.HipaaInfo
import com.renlalio.trident.app.ui.common.LiveEvent
import com.renlalio.trident.app.ui.sensor.model.SensorPhysicalData
import com.renlalio.trident.app.ui.sensor.model.SensorPhysicalData.SensorState
import com.renlalio.trident.app.ui.sensor.model.SensorPhysicalData.SensorStep
import com.renlalio.trident.app.ui.startup.manager.StartUpManager
import com.renlalio.trident.app.ui.startup.manager.StartUpManager.StartUpStage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps no flow state of its own beyond the event streams. Every routing decision reads the
 * managers and the SensorPhysicalData object afresh, so two instances of this ViewModel see and
 * change the same state.
 */
class AgreementsViewModel : ViewModel() {

    /**
     * Used only to set the application status to APPSTATELOGGEDOUT when a decline or sign-out ends
     * the session.
     */
    private val applicationStateManager: ApplicationStateManager

    /**
     * A shared object, read only by isSettingsStage and isConnectedAppsStage.
     */
    private val tridentMainActivityManager = TridentMainActivityManager

    private val agreementsManager: AgreementsManager
    /**
     * Holds the AccountManager from Bootstrapper. Most branches in this class turn on its
     * hasAccountUser, isRweEnabled, isLastLoginAccount and isLastLoginAccountOrUnset values.
     */
    private val libreAccountManager: AccountManager
    private val startUpManager: StartUpManager

    /**
     * One stream per screen, so an event emitted for one notice is never delivered to another
     * notice's observer. Objects inside each sealed event class carry no data, so observers tell
     * them apart by type.
     */
    private val termsOfUseAcceptanceLiveEvent = LiveEvent<TermsOfUseEvent>()
    private val phoneWarningsLiveEvent = LiveEvent<PhoneWarningsEvent>()
    private val privacyNoticeAcceptanceLiveEvent = LiveEvent<PrivacyNoticeEvent>()
    private val createAnAccountLiveEvent = LiveEvent<CreateAccountEvent>()
    private val researchAcceptanceLiveEvent = LiveEvent<ResearchAcceptanceEvent>()
    /**
     * Besides HIPAA results, routeAfterSignIn also posts its terms, privacy, research and sign-in
     * routes on this stream.
     */
    private val hipaaAcceptanceLiveEvent = LiveEvent<HipaaAcceptanceEvent>()
    /**
     * A shared object. Its sensorPhysicalDataStep chooses the sensor-update branch in the accept,
     * decline and action methods, and its state records the notice the user came from on that
     * path.
     */
    private val sensorPhysicalData = SensorPhysicalData

    /**
     * The managers are taken from the Bootstrapper object when the ViewModel is built, so they
     * must already be available by then. StartUpManager is an object and is used directly.
     */
    init {
        val bootstrapper = Bootstrapper
        agreementsManager = bootstrapper.getAgreementsManager()
        startUpManager = StartUpManager
        libreAccountManager = bootstrapper.getAccountManager()
        applicationStateManager = bootstrapper.getApplicationStateManager()
    }

    /**
     * Records terms acceptance and chooses the next screen. On the sensor path it goes to privacy,
     * then phone warnings, then completion. On the normal path it branches on account user,
     * isRweEnabled and last-login checks, and it emits with value, so it must be called on the
     * main thread.
     */
    fun acceptTermsOfUse() {
        if (sensorPhysicalData.sensorPhysicalDataStep
            == SensorStep.NavigateTermsOfUseNotice
        ) {
            // The acceptance is stored and the update flag cleared before routing. Without the
            // cleared flag, isTermsOfUseAcceptable would still report true for this step.
            agreementsManager.setTermsOfUseAccepted(true)
            agreementsManager.setTermsOfUseAgreementUpdate(false)
            // Privacy comes next only for a user who is not accountless and whose privacy notice
            // is updated or not accepted. Comparing with true makes a null result count as not
            // accepted.
            if (!libreAccountManager.isAccountless
                && (agreementsManager.isPrivacyNoticeAgreementUpdate || agreementsManager.privacyNoticeAccepted() != true)
            ) {
                agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                // The state keeps the notice just left while the step moves on to privacy.
                // isPrivacyNoticeInactive reads this pair and reports true, and
                // updateSensorStateForPrivacy leaves the state alone because it is not Idle.
                sensorPhysicalData.state =
                    SensorState.NavigateTermsOfUseNotice
                sensorPhysicalData.sensorPhysicalDataStep =
                    SensorStep.NavigatePrivacyNotice
                termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.PrivacyNotice
            } else {
                // With privacy settled, an updated phone-warnings notice is the only other screen
                // the sensor path can show before it completes.
                if (agreementsManager.isPhoneWarningsUpdate) {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                    sensorPhysicalData.state =
                        SensorState.NavigateTermsOfUseNotice

                    sensorPhysicalData.sensorPhysicalDataStep =
                        SensorStep.NavigatePhoneWarningsNotice

                    termsOfUseAcceptanceLiveEvent.value = TermsOfUseEvent.PhoneWarnings
                } else {
                    // Nothing is pending. Agreements are marked accepted, and the step becomes
                    // UpdateComplete, so no later call matches a sensor-path check. The graph is
                    // popped and start-up moves to sensor results.
                    libreAccountManager.setUserAcceptedAgreements(true)
                    sensorPhysicalData.sensorPhysicalDataStep =
                        SensorStep.UpdateComplete
                    agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                    sensorPhysicalData.state = SensorState.Idle

                    startUpManager.navigateTo(StartUpStage.NavigateSensorResults)

                    termsOfUseAcceptanceLiveEvent.value =
                        TermsOfUseEvent.SensorUpdateComplete
                }
            }
        } else {
            // For account users the two writes are launched on the IO dispatcher and are not
            // awaited. The routing below can therefore run before they finish.
            if (libreAccountManager.hasAccountUser()) {
                viewModelScope.launch(Dispatchers.IO) {
                    agreementsManager.setTermsOfUseAccepted(true)
                    agreementsManager.setTermsOfUseAgreementUpdate(false)
                }
            } else {
                // Without an account user, acceptance is kept in the account manager's own terms
                // flag rather than in the agreements manager.
                libreAccountManager.setTermsOfUseNotice(true)
            }
            // Account users are routed by three cases: isRweEnabled, then isLastLoginAccount, then
            // any other account. Every case checks the privacy conditions first. A user with no
            // account goes to create-account.
            if (libreAccountManager.hasAccountUser()) {
                if (libreAccountManager.isRweEnabled) {
                    if (libreAccountManager.isLastLoginAccountOrUnset) {
                        // needsTermsAcceptance checks privacy acceptance and privacy updates, not
                        // the terms flag. Privacy is shown first whenever it or
                        // isDisplayPrivacyNotice is true.
                        if (!needsTermsAcceptance() && !agreementsManager.isDisplayPrivacyNotice) {
                            // In the isRweEnabled cases HIPAA is checked before research. The two
                            // non-isRweEnabled cases below check research first.
                            if (isHipaaAcceptanceRequired()) {
                                //hipaa
                                agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                                termsOfUseAcceptanceLiveEvent.value =
                                    TermsOfUseEvent.HipaaNotice
                            } else if (libreAccountManager.needsRweNotice()) {
                                //research
                                agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                                termsOfUseAcceptanceLiveEvent.value =
                                    TermsOfUseEvent.ResearchNotice
                            } else {
                                // For a last-login or unset account with every notice settled, the
                                // flow finishes here. It pops the graph, marks agreements accepted
                                // and sends start-up to sensor results.
                                agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                                libreAccountManager.setUserAcceptedAgreements(true)

                                startUpManager.navigateTo(StartUpStage.NavigateSensorResults)

                                termsOfUseAcceptanceLiveEvent.value =
                                    TermsOfUseEvent.SensorResults
                            }
                        } else {
                            //privacy
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                            termsOfUseAcceptanceLiveEvent.value =
                                TermsOfUseEvent.PrivacyNotice
                        }
                    } else {
                        // Same checks as above, but for an account that is not the last-login one.
                        // The last step is phone warnings rather than finishing, so that account
                        // always sees the warnings.
                        if (!needsTermsAcceptance() && !agreementsManager.isDisplayPrivacyNotice) {
                            if (isHipaaAcceptanceRequired()) {
                                //hipaa
                                agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                                termsOfUseAcceptanceLiveEvent.value =
                                    TermsOfUseEvent.HipaaNotice
                            } else if (libreAccountManager.needsRweNotice()) {
                                //research
                                agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                                termsOfUseAcceptanceLiveEvent.value =
                                    TermsOfUseEvent.ResearchNotice
                            } else {
                                // Stage and event differ from the last-login case. Phone warnings
                                // still lie ahead, so agreements are not marked accepted here.
                                agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                                termsOfUseAcceptanceLiveEvent.value =
                                    TermsOfUseEvent.PhoneWarnings
                            }
                        } else {
                            //privacy
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                            termsOfUseAcceptanceLiveEvent.value =
                                TermsOfUseEvent.PrivacyNotice
                        }
                    }
                } else if (libreAccountManager.isLastLoginAccount) {
                    // Non-isRweEnabled last-login account. Privacy is needed when
                    // needsTermsAcceptance or isDisplayPrivacyNotice holds, which is the negation
                    // of the check used in the isRweEnabled cases.
                    if (needsTermsAcceptance() || agreementsManager.isDisplayPrivacyNotice) {
                        //privacy
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                        termsOfUseAcceptanceLiveEvent.value =
                            TermsOfUseEvent.PrivacyNotice
                    } else {
                        // Research is checked before HIPAA here. For example, when
                        // needsRweNotice() and isHipaaAcceptanceRequired() are both true, this
                        // goes to research, while the isRweEnabled case would go to HIPAA.
                        if (libreAccountManager.needsRweNotice()) {
                            //research
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                            termsOfUseAcceptanceLiveEvent.value =
                                TermsOfUseEvent.ResearchNotice
                        } else if (isHipaaAcceptanceRequired()) {
                            //hipaa
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                            termsOfUseAcceptanceLiveEvent.value =
                                TermsOfUseEvent.HipaaNotice
                        } else {
                            // Only the last-login case finishes straight to sensor results. The
                            // other-account case below ends at phone warnings.
                            agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                            libreAccountManager.setUserAcceptedAgreements(true)

                            startUpManager.navigateTo(StartUpStage.NavigateSensorResults)

                            termsOfUseAcceptanceLiveEvent.value =
                                TermsOfUseEvent.SensorResults
                        }
                    }
                } else {
                    // Any other account user, not isRweEnabled and not last-login. Routing is the
                    // same as above except that the final step is phone warnings.
                    if (needsTermsAcceptance() || agreementsManager.isDisplayPrivacyNotice) {
                        //privacy
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                        termsOfUseAcceptanceLiveEvent.value =
                            TermsOfUseEvent.PrivacyNotice
                    } else {
                        if (libreAccountManager.needsRweNotice()) {
                            //research
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                            termsOfUseAcceptanceLiveEvent.value =
                                TermsOfUseEvent.ResearchNotice
                        } else if (isHipaaAcceptanceRequired()) {
                            //hipaa
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                            termsOfUseAcceptanceLiveEvent.value =
                                TermsOfUseEvent.HipaaNotice
                        } else {
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                            termsOfUseAcceptanceLiveEvent.value =
                                TermsOfUseEvent.PhoneWarnings
                        }
                    }
                }
            } else {
                //create an account
                agreementsManager.setAgreementsStage(AgreementsStage.NavigateCreateAnAccount)
                termsOfUseAcceptanceLiveEvent.value =
                    TermsOfUseEvent.CreateAccount
            }
        }
    }

    /**
     * These navigateTo methods only set the agreements stage. They write no acceptance flag and
     * emit no event, so observers of the event streams are not told.
     */
    fun navigateToTermsOfUse() {
        agreementsManager.setAgreementsStage(AgreementsStage.NavigateTermsOfUseNotice)
    }

    fun navigateToCreateAccount() {
        agreementsManager.setAgreementsStage(AgreementsStage.NavigateCreateAnAccount)
    }

    fun navigateToPrivacyNotice() {
        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
    }

    fun navigateToHipaaNotice() {
        agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
    }

    fun navigateToResearchNotice() {
        agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
    }

    fun navigateToPhoneWarnings() {
        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
    }

    /**
     * Unlike the other navigateTo methods, this one leaves the agreements flow. It moves start-up
     * to sensor results and pops the agreements graph.
     */
    fun navigateToSensorResults() {
        startUpManager.navigateTo(StartUpStage.NavigateSensorResults)
        agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
    }

    /**
     * True when there is no account user, when privacy is not accepted (null counts), or when the
     * account's privacy notice has been updated. Example: an account user with
     * privacyNoticeAccepted() true and isPrivacyNoticeUpdated false gives false, so callers skip
     * privacy.
     */
    private fun needsTermsAcceptance(): Boolean {
        return !libreAccountManager.hasAccountUser() ||
                agreementsManager.privacyNoticeAccepted() != true ||
                libreAccountManager.isPrivacyNoticeUpdated
    }

    /**
     * False whenever HIPAA is disabled. Otherwise it is true for every user without an account
     * user, whatever is stored, and true for an account user only while
     * agreementsManager.hipaaAccepted is not true. Example: enabled, account user, hipaaAccepted
     * true gives false.
     */
    private fun isHipaaAcceptanceRequired(): Boolean {
        return agreementsManager.isHipaaEnabled &&
                (!libreAccountManager.hasAccountUser() ||
                        (libreAccountManager.hasAccountUser() &&
                                agreementsManager.hipaaAccepted != true))
    }

    /**
     * Clears the chosen acceptance flags and then signs the account out. It changes the account
     * mode, clears the account id and writes the last-user preference. Callers that pass
     * NoticeScope.None to go to sign-in still lose the account id and mode.
     */
    fun resetAgreementsState(agreement: NoticeScope) {
        // Overall acceptance is cleared inside resetAgreementFlags for every scope, including
        // None.
        resetAgreementFlags(agreement)
        // The receiver-id flag is set false on every reset, the same as in signOutAccountUser.
        libreAccountManager.receiverIdUpdated(false)
        // If sign-in is optional and isRweEnabled is read true on the AccountManager type, the
        // user becomes accountless with three accountless steps marked completed. In every other
        // case the mode is accountUser_SignedOut.
        if (libreAccountManager.isSignInOptional) {
            if (AccountManager.isRweEnabled) {
                libreAccountManager.setUserAccountMode("accountless")
                libreAccountManager.setAccountlessUnitsOfMeasureCompleted(true)
                libreAccountManager.setAccountlessGlucoseReadingCompleted(true)
                libreAccountManager.setAccountlessAlarmsTutorialCompleted(true)

            } else {
                libreAccountManager.setUserAccountMode("accountUser_SignedOut")
            }
        } else {
            libreAccountManager.setUserAccountMode("accountUser_SignedOut")
        }
        // The account id is cleared before the preference is written. apply() changes the
        // in-memory preferences at once and writes them to disk in the background.
        libreAccountManager.setAccountId(null)
        Bootstrapper.sharedPreferences.edit().putBoolean(
            "LAST_USER_ACCOUNT_ID",
            false
        ).apply()
    }

    /**
     * Clears only the flags for the given scope. For example, PrivacyNotice leaves terms and phone
     * warnings accepted, while All clears all three. A scope not listed, such as None, clears
     * nothing beyond overall acceptance.
     */
    private fun resetAgreementFlags(agreement: NoticeScope) {
        // Overall acceptance is cleared before the when, so it is reset even when the scope
        // matches no case.
        libreAccountManager.setUserAcceptedAgreements(false)
        when (agreement) {
            NoticeScope.TermsOfUseNotice -> {
                agreementsManager.setTermsOfUseAccepted(false)
            }
            NoticeScope.PrivacyNotice -> {
                agreementsManager.setPrivacyNoticeAccepted(false)
            }
            NoticeScope.PhoneWarningsNotice -> {
                agreementsManager.setPhoneWarningsAccepted(false)
            }
            NoticeScope.All -> {
                agreementsManager.setTermsOfUseAccepted(false)
                agreementsManager.setPrivacyNoticeAccepted(false)
                agreementsManager.setPhoneWarningsAccepted(false)
            }
            else -> {

            }
        }
    }

    // Signs the account user out and returns to the landing screen.
    private fun signOutAccountUser() {
        // This sets the mode to accountUser_SignedOut in every case, whereas resetAgreementsState
        // can switch to accountless. It is called only from the account-status collectors in
        // declinePrivacyNotice and declineTermsOfUse, so it runs on the IO dispatcher.
        libreAccountManager.receiverIdUpdated(false)
        libreAccountManager.setUserAccountMode("accountUser_SignedOut")
        // With optional sign-in and isRweEnabled, the accountless step flags are set false here.
        // resetAgreementsState sets the same three flags true.
        if (libreAccountManager.isSignInOptional && libreAccountManager.isRweEnabled) {
            libreAccountManager.setAccountlessUnitsOfMeasureCompleted(false)
            libreAccountManager.setAccountlessGlucoseReadingCompleted(false)
            libreAccountManager.setAccountlessAlarmsTutorialCompleted(false)
        }
        libreAccountManager.setAccountId(null)
        // Both the agreements graph and the account graph are popped, so neither flow stays on
        // screen after sign-out.
        agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
        libreAccountManager.setAccountStage(AccountStage.PopGraph)
        // Setting UpdateComplete ends the sensor-update path, so later accept and decline calls
        // take their normal branches.
        sensorPhysicalData.sensorPhysicalDataStep = SensorStep.UpdateComplete
        startUpManager.navigateTo(StartUpStage.LandingScreen)
        // The logged-out status is set last, after the start-up stage already points at the
        // landing screen.
        applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
    }

    /**
     * Writes the account manager's HIPAA flag. isHipaaAcceptanceRequired reads
     * agreementsManager.hipaaAccepted instead, so this call does not change that check.
     */
    fun setHipaaAcceptedFlag(isHipaaAccepted: Boolean) {
        libreAccountManager.setHipaaNotice(isHipaaAccepted)
    }

    /**
     * Passes the value to setAccountUserRweStatus, a different call from the setRweStatus used by
     * handleResearchAcceptance.
     */
    fun setAccountSyncFlag(isSynced: Boolean) {
        libreAccountManager.setAccountUserRweStatus(isSynced)
    }

    fun setAccountPendingFlag(isPending: Boolean) {
        libreAccountManager.setAccountPending(isPending)
    }

    /**
     * Writes the skip-selected flag. onPhoneWarningsAction and acceptPhoneWarnings read it as true
     * and then reset it to false.
     */
    fun setAccountCreatedFlag(isAccountCreated: Boolean) {
        libreAccountManager.setSkipCreateAnAccountSelected(
            isAccountCreated
        )
    }

    fun getTermsOfUseLiveEvent(): LiveData<TermsOfUseEvent> {
        return termsOfUseAcceptanceLiveEvent
    }

    /**
     * Emitted on the terms stream by acceptTermsOfUse, onTermsOfUseAction, declineTermsOfUse and
     * emitTermsOfUseDeclined.
     */
    sealed class TermsOfUseEvent {
        object CountryConfirmation : TermsOfUseEvent()
        object CreateAccount : TermsOfUseEvent()
        object HipaaNotice : TermsOfUseEvent()
        object PrivacyNotice : TermsOfUseEvent()
        object PhoneWarnings : TermsOfUseEvent()
        object ResearchNotice : TermsOfUseEvent()
        object SensorResults : TermsOfUseEvent()
        object SensorUpdateComplete : TermsOfUseEvent()
        object SignIn : TermsOfUseEvent()
        object ResetState : TermsOfUseEvent()
        object DismissNotice : TermsOfUseEvent()
        object LandingScreen : TermsOfUseEvent()
        object Declined : TermsOfUseEvent()
    }

    /**
     * Emitted on the privacy stream by acceptPrivacyNotice, onPrivacyNoticeAction,
     * declinePrivacyNotice and emitPrivacyNoticeDeclined.
     */
    sealed class PrivacyNoticeEvent {
        object SensorResults : PrivacyNoticeEvent()
        object PrivacyCreateAccount : PrivacyNoticeEvent()
        object AccountCreation : PrivacyNoticeEvent()
        object HipaaNoticeRequired : PrivacyNoticeEvent()
        object SensorUpdateComplete : PrivacyNoticeEvent()
        object PhoneWarnings : PrivacyNoticeEvent()
        object ResearchNoticeRequired : PrivacyNoticeEvent()
        object SensorNavigate : PrivacyNoticeEvent()
        object PrivacySignIn : PrivacyNoticeEvent()
        object TermsOfUseRequired : PrivacyNoticeEvent()
        object DismissPrivacy : PrivacyNoticeEvent()
        object CancelPrivacy : PrivacyNoticeEvent()
        object LandingPrivacy : PrivacyNoticeEvent()
        object DeclinedPrivacy : PrivacyNoticeEvent()
    }

    /**
     * On the privacy sensor step, the state becomes NavigatePrivacyNotice only if it is still
     * Idle. A NavigateTermsOfUseNotice state set by acceptTermsOfUse is kept. Off that step the
     * state is reset to Idle.
     */
    fun updateSensorStateForPrivacy() {
        if (sensorPhysicalData.sensorPhysicalDataStep
            == SensorStep.NavigatePrivacyNotice
        ) {
            if (sensorPhysicalData.state
                == SensorState.Idle
            ) {
                sensorPhysicalData.state =
                    SensorState.NavigatePrivacyNotice
            }
        } else {
            sensorPhysicalData.state = SensorState.Idle
        }
        // The display flag is raised only when the research link is not showing. acceptTermsOfUse,
        // onResearchNoticeAction and resetAllAccountFlags read or clear it.
        if (!agreementsManager.isDisplayResearchLink) {
            agreementsManager.setDisplayPrivacyNotice(true)
        }
    }

    /**
     * Emitted on the phone-warnings stream by acceptPhoneWarnings and onPhoneWarningsAction.
     */
    sealed class PhoneWarningsEvent {
        object CreateAccountRequest : PhoneWarningsEvent()
        object AccountNavigation : PhoneWarningsEvent()
        object HipaaNotice : PhoneWarningsEvent()
        object PhoneWarningsAccepted : PhoneWarningsEvent()
        object PrivacyNotice : PhoneWarningsEvent()
        object ResearchNotice : PhoneWarningsEvent()
        object TermsOfUse : PhoneWarningsEvent()
        object DismissWarnings : PhoneWarningsEvent()
        object TutorialUnitOfMeasure : PhoneWarningsEvent()
        object AccountlessTutorial : PhoneWarningsEvent()
        object RetryWarnings : PhoneWarningsEvent()
        object IdleWarnings : PhoneWarningsEvent()
    }

    /**
     * HipaaAccepted is the only event with data: it carries a HipaaInfo built by
     * emitHipaaAcceptance. The routing objects are posted by handleHipaaInfo and routeAfterSignIn.
     */
    sealed class HipaaAcceptanceEvent {
        class HipaaAccepted(val hipaaInfo: HipaaInfo) : HipaaAcceptanceEvent()
        object NavigateAccount : HipaaAcceptanceEvent()
        object HipaaPhoneWarnings : HipaaAcceptanceEvent()
        object HipaaPrivacyNotice : HipaaAcceptanceEvent()
        object HipaaResearchNotice : HipaaAcceptanceEvent()
        object HipaaSensorResults : HipaaAcceptanceEvent()
        object HipaaSignIn : HipaaAcceptanceEvent()
        object HipaaTermsOfUse : HipaaAcceptanceEvent()
    }

    /**
     * Emitted by handleResearchAcceptance, startResearchNotice and onResearchNoticeAction.
     */
    sealed class ResearchAcceptanceEvent {
        object ResearchAccount : ResearchAcceptanceEvent()
        object ResearchHipaaNotice : ResearchAcceptanceEvent()
        object ResearchPhoneWarnings : ResearchAcceptanceEvent()
        object ResearchPrivacyNotice : ResearchAcceptanceEvent()
        object ResearchSensorResults : ResearchAcceptanceEvent()
        object ResearchSignIn : ResearchAcceptanceEvent()
        object ResearchTermsOfUse : ResearchAcceptanceEvent()
        object ResearchDismiss : ResearchAcceptanceEvent()
        object ResearchCancel : ResearchAcceptanceEvent()
    }

    /**
     * SignUp is posted by onCreateAccountRequested and CreateAccountTermsOfUse by
     * startAgreementsFlow.
     */
    sealed class CreateAccountEvent {
        object SignUp : CreateAccountEvent()
        object CreateAccountTermsOfUse : CreateAccountEvent()
    }

    fun getPrivacyNoticeLiveEvent(): LiveData<PrivacyNoticeEvent> {
        return privacyNoticeAcceptanceLiveEvent
    }

    fun getPhoneWarningsLiveEvent(): LiveData<PhoneWarningsEvent> {
        return phoneWarningsLiveEvent
    }

    fun getResearchAcceptanceLiveEvent(): LiveData<ResearchAcceptanceEvent> {
        return researchAcceptanceLiveEvent
    }

    /**
     * Returns isSignInOptional, the same value that hasLibreAccount and isAccountSessionValid
     * return.
     */
    fun isAccountSignedIn(): Boolean {
        return libreAccountManager.isSignInOptional
    }

    /**
     * Returns hasAccountUser(), the check that splits almost every routing method in this class.
     */
    fun isLibreAccountSignedIn(): Boolean {
        return libreAccountManager.hasAccountUser()
    }

    fun isAccountless(): Boolean {
        return libreAccountManager.isAccountless
    }

    /**
     * Stores the answer on the account for account users, or as accountless status otherwise. The
     * routing after that does not read accepted, so accepting and declining lead to the same
     * screen.
     */
    fun handleResearchAcceptance(accepted: Boolean) {
        if (libreAccountManager.hasAccountUser()) {
            libreAccountManager.setRweStatus(accepted)
        } else {
            libreAccountManager.setAccountlessRweStatus(accepted)
        }
        if (libreAccountManager.hasAccountUser()) {
            // Account user with isRweEnabled: HIPAA is not checked here. A last-login or unset
            // account finishes, and any other account goes to phone warnings.
            if (libreAccountManager.isRweEnabled) {
                if (libreAccountManager.isLastLoginAccountOrUnset) {
                    agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                    libreAccountManager.setUserAcceptedAgreements(true)
                    startUpManager.navigateTo(StartUpStage.NavigateSensorResults)
                    researchAcceptanceLiveEvent.value =
                        ResearchAcceptanceEvent.ResearchSensorResults
                } else {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                    researchAcceptanceLiveEvent.value =
                        ResearchAcceptanceEvent.ResearchPhoneWarnings
                }
            } else {
                // Account user without isRweEnabled: HIPAA comes first, then a last-login account
                // finishes, and any other account goes to phone warnings.
                if (isHipaaAcceptanceRequired()) {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                    researchAcceptanceLiveEvent.value =
                        ResearchAcceptanceEvent.ResearchHipaaNotice
                } else {
                    if (libreAccountManager.isLastLoginAccount) {
                        agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                        libreAccountManager.setUserAcceptedAgreements(true)
                        startUpManager.navigateTo(StartUpStage.NavigateSensorResults)
                        researchAcceptanceLiveEvent.value =
                            ResearchAcceptanceEvent.ResearchSensorResults
                    } else {
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                        researchAcceptanceLiveEvent.value =
                            ResearchAcceptanceEvent.ResearchPhoneWarnings
                    }
                }
            }
        } else {
            // Note: The user is not logged into a Libre Account
            if (libreAccountManager.isAccountless) {
                // Accountless users go to HIPAA if it is required. Otherwise they leave the
                // agreements graph for account creation, with the account stage set before
                // start-up moves.
                if (isHipaaAcceptanceRequired()) {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                    researchAcceptanceLiveEvent.value =
                        ResearchAcceptanceEvent.ResearchHipaaNotice
                } else {
                    agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                    libreAccountManager.setAccountStage(AccountStage.NavigateCreateNewAccount)
                    startUpManager.navigateTo(StartUpStage.NavigateAccount)
                    researchAcceptanceLiveEvent.value =
                        ResearchAcceptanceEvent.ResearchAccount
                }
            } else {
                // No account user and not accountless: HIPAA if it is required, otherwise phone
                // warnings.
                if (isHipaaAcceptanceRequired()) {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                    researchAcceptanceLiveEvent.value =
                        ResearchAcceptanceEvent.ResearchHipaaNotice
                } else {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                    researchAcceptanceLiveEvent.value =
                        ResearchAcceptanceEvent.ResearchPhoneWarnings
                }
            }
        }
    }

    /**
     * Sends start-up to the account flow, clears the skip-create selection and then clears
     * declined acceptances in the agreements manager.
     */
    fun resetToAccountNavigation() {
        startUpManager.navigateTo(StartUpStage.NavigateAccount)
        libreAccountManager.setSkipCreateAnAccountSelected(false)
        agreementsManager.clearDeclinedAcceptances()
    }

    fun getHipaaAcceptanceLiveEvent(): LiveData<HipaaAcceptanceEvent> {
        return hipaaAcceptanceLiveEvent
    }

    fun getCreateAnAccountLiveEvent(): LiveData<CreateAccountEvent> {
        return createAnAccountLiveEvent
    }

    /**
     * Raises the research-link flag and opens privacy first. When privacy is later left,
     * onPrivacyNoticeAction sees the flag, clears it and sends the user to research. The event is
     * posted, so it reaches observers later on the main thread.
     */
    fun startResearchNotice() {
        agreementsManager.setDisplayResearchLink(true)
        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
        researchAcceptanceLiveEvent.postValue(
            ResearchAcceptanceEvent.ResearchPrivacyNotice
        )
    }

    /**
     * Nullable: callers must handle a missing phone-warnings agreement.
     */
    fun getPhoneWarningsAgreementInfo(): LabelingService.AgreementInfo? {
        return agreementsManager.phoneWarningsInfo
    }

    fun getPrivacyAgreementInfo(): LabelingService.AgreementInfo? {
        return agreementsManager.privacyNoticeAgreementInfo
    }

    /**
     * Stores hipaaInfo.hipaaAccepted() on the account and then routes. Accountless users go to
     * account creation. Otherwise the route depends on isRweEnabled, read on the AccountManager
     * type, and then on research need, last login or account presence.
     */
    fun handleHipaaInfo(hipaaInfo: HipaaInfo) {
        libreAccountManager.setHipaaNotice(hipaaInfo.hipaaAccepted()
        )
        if (isAccountless()) {
            agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
            libreAccountManager.setAccountStage(AccountStage.NavigateCreateNewAccount)
            startUpManager.navigateTo(StartUpStage.NavigateAccount)
            hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.NavigateAccount)
        } else {
            // This check reads the type-level AccountManager.isRweEnabled. The instance value
            // libreAccountManager.isRweEnabled is read again below.
            if (AccountManager.isRweEnabled) {
                if (libreAccountManager.needsRweNotice()) {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                    hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaResearchNotice
                } else {
                    // Agreements are marked accepted before the branch below, so they stay
                    // accepted even when phone warnings still follow.
                    libreAccountManager.setUserAcceptedAgreements(true)
                    // The last-login account id is read from shared preferences. A missing or
                    // empty id with isRweEnabled finishes at sensor results, and any stored id
                    // leads to phone warnings.
                    val userId: String? =
                        Bootstrapper.sharedPreferences.getString(
                            "LAST_USER_LOGIN_ACCOUNT_ID",
                            ""
                        )
                    if (userId.isNullOrEmpty() && libreAccountManager.isRweEnabled) {
                        agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                        startUpManager.navigateTo(StartUpStage.NavigateSensorResults)
                        hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaSensorResults
                    } else {
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                        hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaPhoneWarnings)
                    }
                }
            } else {
                // When AccountManager.isRweEnabled is false: an account user who is the last-login
                // one finishes, another account user and any user without an account go to phone
                // warnings.
                if (libreAccountManager.hasAccountUser()) {
                    if (libreAccountManager.isLastLoginAccount) {
                        agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                        libreAccountManager.setUserAcceptedAgreements(true)
                        startUpManager.navigateTo(StartUpStage.NavigateSensorResults)
                        hipaaAcceptanceLiveEvent.value = HipaaAcceptanceEvent.HipaaSensorResults
                    } else {
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                        hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaPhoneWarnings)
                    }
                } else {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                    hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaPhoneWarnings)
                }
            }
        }
    }

    /**
     * Moves start-up to the agreements graph, opens terms of use and posts CreateAccountTermsOfUse
     * on the create-account stream.
     */
    fun startAgreementsFlow() {
        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
        agreementsManager.setAgreementsStage(AgreementsStage.NavigateTermsOfUseNotice)
        createAnAccountLiveEvent.postValue(CreateAccountEvent.CreateAccountTermsOfUse)
    }

    /**
     * Emits the currently stored HIPAA acceptance, wrapped in a new HipaaInfo, without changing
     * any flag. It uses value, so it must be called on the main thread.
     */
    fun emitHipaaAcceptance() {
        hipaaAcceptanceLiveEvent.value =
            HipaaAcceptanceEvent.HipaaAccepted(
                HipaaInfo(agreementsManager.hipaaAccepted
                )
            )
    }

    /**
     * Records privacy acceptance and chooses the next screen. On the sensor path only phone
     * warnings or completion can follow. On the normal path the order of HIPAA and research
     * depends on isRweEnabled, and the result varies with last login and accountless status.
     */
    fun acceptPrivacyNotice() {
        if (sensorPhysicalData.sensorPhysicalDataStep
            == SensorStep.NavigatePrivacyNotice
        ) {
            // Acceptance is stored and the update flag cleared first, so isPrivacyNoticePending
            // reports false from here on.
            agreementsManager.setPrivacyNoticeAccepted(true)
            agreementsManager.setPrivacyNoticeAgreementUpdate(false)

            // The state records privacy as the notice just left while the step moves to phone
            // warnings.
            if (agreementsManager.isPhoneWarningsUpdate) {
                agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                sensorPhysicalData.state =
                    SensorState.NavigatePrivacyNotice
                sensorPhysicalData.sensorPhysicalDataStep =
                    SensorStep.NavigatePhoneWarningsNotice
                privacyNoticeAcceptanceLiveEvent.value =
                    PrivacyNoticeEvent.PhoneWarnings
            } else {
                // Completion mirrors acceptTermsOfUse: overall acceptance, the UpdateComplete
                // step, a popped graph, an Idle state and then sensor results.
                libreAccountManager.setUserAcceptedAgreements(true)
                sensorPhysicalData.sensorPhysicalDataStep =
                    SensorStep.UpdateComplete
                agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                sensorPhysicalData.state = SensorState.Idle

                startUpManager.navigateTo(StartUpStage.NavigateSensorResults)

                privacyNoticeAcceptanceLiveEvent.value =
                    PrivacyNoticeEvent.SensorUpdateComplete
            }
        } else {
            // Account users have the update flag cleared. Without an account user, the account
            // manager's privacy flag is also set, alongside the agreements-manager flag.
            if (libreAccountManager.hasAccountUser()) {
                agreementsManager.setPrivacyNoticeAccepted(true)
                agreementsManager.setPrivacyNoticeAgreementUpdate(false)
            } else {
                agreementsManager.setPrivacyNoticeAccepted(true)
                libreAccountManager.setPrivacyNotice(true)
            }
            if (libreAccountManager.hasAccountUser()) {
                // With isRweEnabled, HIPAA is checked before research. The non-isRweEnabled branch
                // below checks research first.
                if (libreAccountManager.isRweEnabled) {
                    if (isHipaaAcceptanceRequired()) {
                        //hipaa
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                        privacyNoticeAcceptanceLiveEvent.value =
                            PrivacyNoticeEvent.HipaaNoticeRequired
                    } else if (libreAccountManager.needsRweNotice()) {
                        //research
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                        privacyNoticeAcceptanceLiveEvent.value =
                            PrivacyNoticeEvent.ResearchNoticeRequired
                    } else {
                        // With no notice left, a last-login or unset account finishes, and any
                        // other account still goes through phone warnings.
                        if (libreAccountManager.isLastLoginAccountOrUnset) {
                            agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                            libreAccountManager.setUserAcceptedAgreements(true)
                            startUpManager.navigateTo(StartUpStage.NavigateSensorResults)
                            privacyNoticeAcceptanceLiveEvent.value =
                                PrivacyNoticeEvent.SensorNavigate
                        } else {
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                            privacyNoticeAcceptanceLiveEvent.value =
                                PrivacyNoticeEvent.PhoneWarnings
                        }
                    }
                } else {
                    if (libreAccountManager.needsRweNotice()) {
                        //research
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                        privacyNoticeAcceptanceLiveEvent.value =
                            PrivacyNoticeEvent.ResearchNoticeRequired
                    } else if (isHipaaAcceptanceRequired()) {
                        //hipaa
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                        privacyNoticeAcceptanceLiveEvent.value =
                            PrivacyNoticeEvent.HipaaNoticeRequired
                    } else {
                        // Without isRweEnabled only isLastLoginAccount finishes. An unset last
                        // login goes to phone warnings here, unlike the isRweEnabled branch.
                        if (libreAccountManager.isLastLoginAccount) {
                            agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                            libreAccountManager.setUserAcceptedAgreements(true)
                            startUpManager.navigateTo(StartUpStage.NavigateSensorResults)
                            privacyNoticeAcceptanceLiveEvent.value =
                                PrivacyNoticeEvent.SensorNavigate
                        } else {
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                            privacyNoticeAcceptanceLiveEvent.value =
                                PrivacyNoticeEvent.PhoneWarnings
                        }
                    }
                }
            } else {
                // No account user: research, then HIPAA. Accountless users then go to account
                // creation and other users to phone warnings.
                if (libreAccountManager.needsRweNotice()) {
                    //research
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                    privacyNoticeAcceptanceLiveEvent.value =
                        PrivacyNoticeEvent.ResearchNoticeRequired
                } else if (isHipaaAcceptanceRequired()) {
                    //hipaa
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                    privacyNoticeAcceptanceLiveEvent.value =
                        PrivacyNoticeEvent.HipaaNoticeRequired
                } else {
                    if (libreAccountManager.isAccountless) {
                        agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                        libreAccountManager.setAccountStage(AccountStage.NavigateCreateNewAccount)
                        startUpManager.navigateTo(StartUpStage.NavigateAccount)
                        privacyNoticeAcceptanceLiveEvent.value =
                            PrivacyNoticeEvent.AccountCreation
                    } else {
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
                        privacyNoticeAcceptanceLiveEvent.value =
                            PrivacyNoticeEvent.PhoneWarnings
                    }
                }
            }
        }
    }

    /**
     * Only emits the declined event and changes no flag. declinePrivacyNotice does the flag and
     * navigation work.
     */
    fun emitPrivacyNoticeDeclined() {
        privacyNoticeAcceptanceLiveEvent.value =
            PrivacyNoticeEvent.DeclinedPrivacy
    }

    /**
     * Only emits the declined event and changes no flag. declineTermsOfUse does the flag and
     * navigation work.
     */
    fun emitTermsOfUseDeclined() {
        termsOfUseAcceptanceLiveEvent.value =
            TermsOfUseEvent.Declined
    }

    fun getTermsOfUseAgreementInfo(): LabelingService.AgreementInfo? {
        return agreementsManager.termsOfUseAgreementInfo
    }

    /**
     * Chooses the first agreements screen from the account state and posts it on the HIPAA stream.
     * When no notice is needed, it sends the user to sign-in through
     * resetAgreementsState(NoticeScope.None), which also signs the account out.
     */
    fun routeAfterSignIn() {
        if (libreAccountManager.hasAccountUser()) {
            // The navigate-back flag is raised for every account-user route below, before any
            // branch is taken.
            agreementsManager.setNavigateBack(true)
            if (libreAccountManager.isRweEnabled) {
                if (libreAccountManager.isLastLoginAccountOrUnset) {
                    // With isRweEnabled and a last-login or unset account, only the privacy notice
                    // is checked. Terms and research are not checked in this branch.
                    if (libreAccountManager.needsPrivacyNotice()) {
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                        hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaPrivacyNotice)
                    } else {
                        startUpManager.navigateTo(StartUpStage.NavigateAccount)
                        agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                        libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                        // Scope None clears only overall acceptance, but the account mode, the
                        // account id and the last-user preference are still reset.
                        resetAgreementsState(NoticeScope.None)
                        hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaSignIn)
                    }
                } else {
                    // A different account from the last login always starts at privacy.
                    startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                    hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaPrivacyNotice)
                }
            } else {
                if (libreAccountManager.isLastLoginAccount) {
                    // isAccountlessRweEnabled() decides research even for this signed-in account,
                    // and it is checked before privacy and terms.
                    if (libreAccountManager.isAccountlessRweEnabled()) {
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                        hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaResearchNotice)
                    } else {
                        if (libreAccountManager.needsPrivacyNotice()) {
                            startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                            hipaaAcceptanceLiveEvent.postValue(
                                HipaaAcceptanceEvent.HipaaPrivacyNotice
                            )
                        } else {
                            // Terms are checked only after privacy is found not needed. With
                            // neither needed, the user goes to sign-in and is reset.
                            if (libreAccountManager.needsTermsOfUseNotice()) {
                                startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                                agreementsManager.setAgreementsStage(AgreementsStage.NavigateTermsOfUseNotice)
                                hipaaAcceptanceLiveEvent.postValue(
                                    HipaaAcceptanceEvent.HipaaTermsOfUse
                                )
                            } else {
                                startUpManager.navigateTo(StartUpStage.NavigateAccount)
                                agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                                libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                                resetAgreementsState(NoticeScope.None)
                                hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaSignIn)
                            }
                        }
                    }
                } else {
                    // Start-up is moved to agreements before branching, since both outcomes stay
                    // in that graph.
                    startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                    if (libreAccountManager.isAccountlessRweEnabled()) {
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                        hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaResearchNotice)
                    } else {
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                        hipaaAcceptanceLiveEvent.postValue(
                            HipaaAcceptanceEvent.HipaaPrivacyNotice
                        )
                    }
                }
            }
        } else {
            // Note: The user is not logged into a Libre Account
            startUpManager.navigateTo(StartUpStage.NavigateAgreements)
            // The accountless and non-accountless cases route the same way: research if
            // isAccountlessRweEnabled(), otherwise privacy.
            if (isAccountless()) {
                if (libreAccountManager.isAccountlessRweEnabled()) {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                    hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaResearchNotice)
                } else {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                    hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaPrivacyNotice)
                }
            } else {
                if (libreAccountManager.isAccountlessRweEnabled()) {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                    hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaResearchNotice)
                } else {
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                    hipaaAcceptanceLiveEvent.postValue(HipaaAcceptanceEvent.HipaaPrivacyNotice)
                }
            }
        }
    }

    /**
     * Routes from phone warnings back to an earlier notice. Account users get research, HIPAA or
     * privacy, in an order that depends on isRweEnabled. Users without an account may first be
     * sent to create-account if they chose skip-create.
     */
    fun onPhoneWarningsAction() {
        if (libreAccountManager.hasAccountUser()) {
            agreementsManager.setNavigateBack(true)
            if (libreAccountManager.isRweEnabled) {
                // When the account stage is NavigateCreateNewAccountPhoneWarnings, this branch
                // does nothing: no navigation and no event, only the navigate-back flag set above.
                if (libreAccountManager.getAccountStage() != AccountStage.NavigateCreateNewAccountPhoneWarnings) {
                    // With isRweEnabled, research comes before HIPAA. The non-isRweEnabled branch
                    // below checks HIPAA first.
                    if (libreAccountManager.needsRweNotice()) {
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                        phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.ResearchNotice)
                    } else if (isHipaaAcceptanceRequired()) {
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                        phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.HipaaNotice)
                    } else {
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                        phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.PrivacyNotice)
                    }
                }
            } else if (isHipaaAcceptanceRequired()) {
                startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.HipaaNotice)
            } else if (libreAccountManager.needsRweNotice()) {
                startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.ResearchNotice)
            } else {
                startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.PrivacyNotice)
            }
        } else {
            startUpManager.navigateTo(StartUpStage.NavigateAgreements)
            // The skip-create selection is reset to false as it is acted on. A second call then
            // falls through to HIPAA, research or privacy. A null value counts as not selected.
            if (libreAccountManager.getSkipCreateAnAccountSelected() == true) {
                libreAccountManager.setSkipCreateAnAccountSelected(false)
                agreementsManager.setAgreementsStage(AgreementsStage.NavigateCreateAnAccount)
                phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.CreateAccountRequest)
            } else if (isHipaaAcceptanceRequired()) {
                agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.HipaaNotice)
            } else if (libreAccountManager.isAccountlessRweEnabled()) {
                agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
                phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.ResearchNotice)
            } else {
                agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                phoneWarningsLiveEvent.postValue(PhoneWarningsEvent.PrivacyNotice)
            }
        }
    }

    /**
     * Routes from the research notice back to HIPAA, privacy or terms, or sends the user to
     * sign-in with a reset when nothing earlier is outstanding. Users without an account always go
     * to privacy.
     */
    fun onResearchNoticeAction() {
        if (libreAccountManager.hasAccountUser()) {
            agreementsManager.setNavigateBack(true)
            if (libreAccountManager.isRweEnabled) {
                if (libreAccountManager.isLastLoginAccountOrUnset) {
                    if (isHipaaAcceptanceRequired()) {
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                        researchAcceptanceLiveEvent.postValue(
                            ResearchAcceptanceEvent.ResearchHipaaNotice
                        )
                    } else {
                        // isDisplayPrivacyNotice, raised by updateSensorStateForPrivacy, decides
                        // between privacy and sign-in here.
                        if (agreementsManager.isDisplayPrivacyNotice) {
                            startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                            researchAcceptanceLiveEvent.postValue(
                                ResearchAcceptanceEvent.ResearchPrivacyNotice
                            )
                        } else {
                            startUpManager.navigateTo(StartUpStage.NavigateAccount)
                            agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                            libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                            // Scope None signs the account out while keeping the notice-specific
                            // acceptance flags.
                            resetAgreementsState(NoticeScope.None)
                            researchAcceptanceLiveEvent.postValue(
                                ResearchAcceptanceEvent.ResearchSignIn
                            )
                        }
                    }
                } else {
                    // With isRweEnabled and an account that is not the last-login one, the route
                    // ends at HIPAA or privacy and never at sign-in.
                    if (isHipaaAcceptanceRequired()) {
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateHIPAANotice)
                        researchAcceptanceLiveEvent.postValue(
                            ResearchAcceptanceEvent.ResearchHipaaNotice
                        )
                    } else {
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                        researchAcceptanceLiveEvent.postValue(
                            ResearchAcceptanceEvent.ResearchPrivacyNotice
                        )
                    }
                }
            } else {
                if (libreAccountManager.isLastLoginAccount) {
                    // Last-login account without isRweEnabled: privacy if flagged for display,
                    // then terms if flagged, otherwise sign-in.
                    if (agreementsManager.isDisplayPrivacyNotice) {
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                        researchAcceptanceLiveEvent.postValue(
                            ResearchAcceptanceEvent.ResearchPrivacyNotice
                        )
                    } else {
                        if (agreementsManager.isDisplayTermsOfUseNotice) {
                            startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigateTermsOfUseNotice)
                            researchAcceptanceLiveEvent.postValue(
                                ResearchAcceptanceEvent.ResearchTermsOfUse
                            )
                        } else {
                            startUpManager.navigateTo(StartUpStage.NavigateAccount)
                            agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                            libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                            resetAgreementsState(NoticeScope.None)
                            researchAcceptanceLiveEvent.postValue(
                                ResearchAcceptanceEvent.ResearchSignIn
                            )
                        }
                    }
                } else {
                    startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
                    researchAcceptanceLiveEvent.postValue(
                        ResearchAcceptanceEvent.ResearchPrivacyNotice
                    )
                }
            }
        } else {
            startUpManager.navigateTo(StartUpStage.NavigateAgreements)
            agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
            researchAcceptanceLiveEvent.postValue(
                ResearchAcceptanceEvent.ResearchPrivacyNotice
            )
        }
    }

    /**
     * Does nothing on the terms sensor step. Otherwise it pops the agreements graph, moves
     * start-up to the account flow and resets the account. Users without an account go to country
     * confirmation.
     */
    fun onTermsOfUseAction() {
        if (sensorPhysicalData.sensorPhysicalDataStep != SensorStep.NavigateTermsOfUseNotice) {
            agreementsManager.setNavigateBack(true)
            agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
            startUpManager.navigateTo(StartUpStage.NavigateAccount)
            if (libreAccountManager.hasAccountUser()) {
                if (libreAccountManager.isRweEnabled) {
                    if (libreAccountManager.isLastLoginAccountOrUnset) {
                        // The last-login account (or unset, under isRweEnabled) loses only terms
                        // acceptance. Any other account loses all three and its login id and
                        // license.
                        resetAgreementsState(NoticeScope.TermsOfUseNotice)
                        libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                        termsOfUseAcceptanceLiveEvent.postValue(
                            TermsOfUseEvent.SignIn
                        )
                    } else {
                        resetAgreementsState(NoticeScope.All)
                        // ?. skips both writes when accountLoginInfo is null, leaving the rest of
                        // the reset to proceed.
                        libreAccountManager.accountLoginInfo?.accountId = null
                        libreAccountManager.accountLoginInfo?.license = null
                        libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                        termsOfUseAcceptanceLiveEvent.postValue(
                            TermsOfUseEvent.SignIn
                        )
                    }
                } else {
                    // Without isRweEnabled, only isLastLoginAccount qualifies for the terms-only
                    // reset. An unset last login falls to the full reset.
                    if (libreAccountManager.isLastLoginAccount) {
                        resetAgreementsState(NoticeScope.TermsOfUseNotice)
                        libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                        termsOfUseAcceptanceLiveEvent.postValue(
                            TermsOfUseEvent.SignIn
                        )
                    } else {
                        resetAgreementsState(NoticeScope.All)
                        libreAccountManager.accountLoginInfo?.accountId = null
                        libreAccountManager.accountLoginInfo?.license = null
                        libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                        termsOfUseAcceptanceLiveEvent.postValue(
                            TermsOfUseEvent.SignIn
                        )
                    }
                }
            } else {
                // Users without an account user go to country confirmation, and no flag is
                // changed.
                libreAccountManager.setAccountStage(AccountStage.NavigateCountryConfirmation)
                termsOfUseAcceptanceLiveEvent.postValue(
                    TermsOfUseEvent.CountryConfirmation
                )
            }
        }
    }

    /**
     * True whenever the sensor step is anything other than phone warnings, including
     * UpdateComplete.
     */
    fun isNotPhoneWarningsState(): Boolean {
        return sensorPhysicalData.sensorPhysicalDataStep !=
                SensorStep.NavigatePhoneWarningsNotice
    }

    /**
     * Records phone-warnings acceptance and finishes the agreements flow. The sensor path goes to
     * sensor results. Account users go to the unit-of-measure tutorial. Other users become
     * accountless if they chose skip-create, and are sent to account creation if not.
     */
    fun acceptPhoneWarnings() {
        if (sensorPhysicalData.sensorPhysicalDataStep
            == SensorStep.NavigatePhoneWarningsNotice
        ) {
            // The sensor path completes unconditionally, since phone warnings is its last notice.
            // It sets the value directly, so it must run on the main thread.
            agreementsManager.setPhoneWarningsAccepted(true)
            agreementsManager.setPhoneWarningsUpdate(false)
            libreAccountManager.setUserAcceptedAgreements(true)
            sensorPhysicalData.sensorPhysicalDataStep =
                SensorStep.UpdateComplete
            agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
            sensorPhysicalData.state = SensorState.Idle
            startUpManager.navigateTo(StartUpStage.NavigateSensorResults)

            phoneWarningsLiveEvent.value =
                PhoneWarningsEvent.PhoneWarningsAccepted
        } else {
            // Account users have acceptance stored in the agreements manager. Other users get only
            // the account manager's phone-warnings flag.
            if (libreAccountManager.hasAccountUser()) {
                agreementsManager.setPhoneWarningsAccepted(true)
                agreementsManager.setPhoneWarningsUpdate(false)
                libreAccountManager.setUserAcceptedAgreements(true)
            } else {
                libreAccountManager.setPhoneWarningsNotice(true)
            }
            // The agreements graph is popped for every non-sensor outcome before the branch. The
            // branches below then only choose the start-up stage.
            agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
            if (libreAccountManager.hasAccountUser()) {
                libreAccountManager.setUserAcceptedAgreements(true)

                startUpManager.navigateTo(StartUpStage.NavigateTutorialUnitOfMeasure)
                libreAccountManager.setAccountStage(AccountStage.PopGraph)
                phoneWarningsLiveEvent.postValue(
                    PhoneWarningsEvent.TutorialUnitOfMeasure
                )
            } else {
                // Skip-create selected, as set by onCreateAccountRequested: the flag is reset, the
                // user becomes accountless with the update flags cleared and agreements accepted,
                // and goes to the tutorial.
                if (libreAccountManager.getSkipCreateAnAccountSelected() == true) {
                    libreAccountManager.setSkipCreateAnAccountSelected(false)
                    libreAccountManager.setSkipCreateAnAccount(true)
                    agreementsManager.setTermsOfUseAgreementUpdate(false)
                    agreementsManager.setPhoneWarningsUpdate(false)
                    libreAccountManager.setUserAcceptedAgreements(true)
                    libreAccountManager.setUserAccountMode("accountless")
                    agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                    startUpManager.navigateTo(StartUpStage.NavigateTutorialUnitOfMeasure)
                    libreAccountManager.receiverIdUpdated(false)
                    phoneWarningsLiveEvent.postValue(
                        PhoneWarningsEvent.AccountlessTutorial
                    )
                } else {
                    // Without skip-create, the user is sent to create a new account, and overall
                    // acceptance is not set.
                    libreAccountManager.setAccountStage(AccountStage.NavigateCreateNewAccount)
                    startUpManager.navigateTo(StartUpStage.NavigateAccount)
                    phoneWarningsLiveEvent.postValue(
                        PhoneWarningsEvent.AccountNavigation
                    )
                }
            }
        }
    }

    /**
     * Handles leaving the privacy notice. On the sensor path it sends the user back to terms with
     * both acceptances cleared. With the research link showing it goes to research. Otherwise it
     * branches on account, isRweEnabled and last login.
     */
    fun onPrivacyNoticeAction() {
        if (sensorPhysicalData.sensorPhysicalDataStep
            == SensorStep.NavigatePrivacyNotice
        ) {
            // Both acceptances are cleared and the step moved back to terms. acceptTermsOfUse must
            // then run again, and that call leads to privacy again.
            agreementsManager.setTermsOfUseAccepted(false)
            agreementsManager.setPrivacyNoticeAccepted(false)
            sensorPhysicalData.sensorPhysicalDataStep =
                SensorStep.NavigateTermsOfUseNotice
            sensorPhysicalData.state =
                SensorState.NavigatePrivacyNotice
            agreementsManager.setAgreementsStage(AgreementsStage.NavigateTermsOfUseNotice)
            privacyNoticeAcceptanceLiveEvent.postValue(
                PrivacyNoticeEvent.TermsOfUseRequired
            )
        } else if (agreementsManager.isDisplayResearchLink) {
            agreementsManager.setDisplayResearchLink(false)
            agreementsManager.setAgreementsStage(AgreementsStage.NavigateResearchNotice)
            privacyNoticeAcceptanceLiveEvent.postValue(
                PrivacyNoticeEvent.ResearchNoticeRequired
            )
        } else {
            if (libreAccountManager.hasAccountUser()) {
                agreementsManager.setNavigateBack(true)
                if (libreAccountManager.isRweEnabled) {
                    // With isRweEnabled, every account user goes to sign-in. The last-login or
                    // unset account loses only privacy acceptance, and any other account loses
                    // everything plus its login id and license.
                    if (libreAccountManager.isLastLoginAccountOrUnset) {
                        startUpManager.navigateTo(StartUpStage.NavigateAccount)
                        agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                        libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                        resetAgreementsState(NoticeScope.PrivacyNotice)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacySignIn
                        )
                    } else {
                        startUpManager.navigateTo(StartUpStage.NavigateAccount)
                        agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                        libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                        resetAgreementsState(NoticeScope.All)
                        libreAccountManager.accountLoginInfo?.accountId = null
                        libreAccountManager.accountLoginInfo?.license = null
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacySignIn
                        )
                    }
                } else {
                    // Last-login account without isRweEnabled: terms if flagged for display,
                    // otherwise sign-in with a privacy-only reset. Other accounts go back to
                    // terms.
                    if (libreAccountManager.isLastLoginAccount) {
                        if (agreementsManager.isDisplayTermsOfUseNotice) {
                            startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                            agreementsManager.setAgreementsStage(AgreementsStage.NavigateTermsOfUseNotice)
                            privacyNoticeAcceptanceLiveEvent.postValue(
                                PrivacyNoticeEvent.TermsOfUseRequired
                            )
                        } else {
                            startUpManager.navigateTo(StartUpStage.NavigateAccount)
                            agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                            libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                            resetAgreementsState(NoticeScope.PrivacyNotice)
                            privacyNoticeAcceptanceLiveEvent.postValue(
                                PrivacyNoticeEvent.PrivacySignIn
                            )
                        }
                    } else {
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        agreementsManager.setAgreementsStage(AgreementsStage.NavigateTermsOfUseNotice)
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.TermsOfUseRequired
                        )
                    }
                }
            } else {
                // No account user with isRweEnabled goes straight to sensor results, popping both
                // graphs. Without isRweEnabled, it goes to create-account.
                if (libreAccountManager.isRweEnabled) {
                    startUpManager.navigateTo(StartUpStage.NavigateSensorResults)
                    agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                    libreAccountManager.setAccountStage(AccountStage.PopGraph)
                    privacyNoticeAcceptanceLiveEvent.postValue(
                        PrivacyNoticeEvent.SensorResults
                    )
                } else {
                    startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                    agreementsManager.setAgreementsStage(AgreementsStage.NavigateCreateAnAccount)
                    privacyNoticeAcceptanceLiveEvent.postValue(
                        PrivacyNoticeEvent.PrivacyCreateAccount
                    )
                }
            }
        }
    }

    /**
     * Writes the account manager's create-account flag. declinePrivacyNotice and
     * resetLibreAccountState also set it.
     */
    fun setPendingTermsFlag(isPending: Boolean) {
        libreAccountManager.setCreateAnAccount(isPending)
    }

    /**
     * The whole body runs on the IO dispatcher, so every event is posted rather than set. On the
     * sensor path it clears privacy and then collects the account-status flow. Otherwise it clears
     * acceptance and routes by account state.
     */
    fun declinePrivacyNotice() {
        viewModelScope.launch(Dispatchers.IO) {
            if (sensorPhysicalData.sensorPhysicalDataStep ==
                SensorStep.NavigatePrivacyNotice
            ) {
                agreementsManager.setPrivacyNoticeAccepted(false)
                agreementsManager.setPrivacyNoticeAgreementUpdate(false)
                sensorPhysicalData.state =
                    SensorState.Idle
                // A new status source is built for each decline. Every value the flow emits signs
                // the user out again and posts LandingPrivacy. collect suspends until the flow
                // ends or viewModelScope is cancelled, and postValue keeps only the latest pending
                // value when emissions come quickly.
                AccountStatusSource(ServiceDirectory.INSTANCE)
                    .accountStatusFlow()
                    .collect {
                        signOutAccountUser()
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.LandingPrivacy
                        )
                    }
            } else {
                if (libreAccountManager.hasAccountUser()) {
                    // The graph is popped and both privacy acceptance and overall acceptance are
                    // cleared before the account-specific reset.
                    agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                    agreementsManager.setPrivacyNoticeAccepted(false)
                    libreAccountManager.setUserAcceptedAgreements(false)
                    // With isRweEnabled, the account user goes to sign-in, and the reset scope
                    // depends on whether this is the last-login or unset account.
                    if (libreAccountManager.isRweEnabled) {
                        if (libreAccountManager.isLastLoginAccountOrUnset) {
                            startUpManager.navigateTo(
                                StartUpStage.NavigateAccount
                            )
                            libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                            resetAgreementsState(NoticeScope.PrivacyNotice)
                            applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                            privacyNoticeAcceptanceLiveEvent.postValue(
                                PrivacyNoticeEvent.PrivacySignIn
                            )
                        } else {
                            startUpManager.navigateTo(
                                StartUpStage.NavigateAccount
                            )
                            libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                            resetAgreementsState(NoticeScope.All)
                            libreAccountManager.accountLoginInfo?.accountId = null
                            libreAccountManager.accountLoginInfo?.license = null
                            applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                            privacyNoticeAcceptanceLiveEvent.postValue(
                                PrivacyNoticeEvent.PrivacySignIn
                            )
                        }
                    } else {
                        // Without isRweEnabled, the user goes to the landing screen rather than
                        // sign-in, and no account stage is set.
                        if (libreAccountManager.isLastLoginAccount) {
                            startUpManager.navigateTo(
                                StartUpStage.LandingScreen
                            )
                            resetAgreementsState(NoticeScope.PrivacyNotice)
                            applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                            privacyNoticeAcceptanceLiveEvent.postValue(
                                PrivacyNoticeEvent.LandingPrivacy
                            )
                        } else {
                            startUpManager.navigateTo(
                                StartUpStage.LandingScreen
                            )
                            resetAgreementsState(NoticeScope.All)
                            libreAccountManager.accountLoginInfo?.accountId = null
                            libreAccountManager.accountLoginInfo?.license = null
                            applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                            privacyNoticeAcceptanceLiveEvent.postValue(
                                PrivacyNoticeEvent.LandingPrivacy
                            )
                        }
                    }
                } else {
                    // No account user: the create-account and privacy flags are set false.
                    // Accountless users return to sensor results. Others go to create-account with
                    // the mode set to accountUser_SignedOut.
                    libreAccountManager.setCreateAnAccount(false)
                    libreAccountManager.setPrivacyNotice(false)
                    if (libreAccountManager.isAccountless) {
                        agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                        startUpManager.navigateTo(
                            StartUpStage.NavigateSensorResults
                        )
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.SensorNavigate
                        )
                    } else {
                        agreementsManager.setAgreementsStage(
                            AgreementsStage.NavigateCreateAnAccount
                        )
                        startUpManager.navigateTo(StartUpStage.NavigateAgreements)
                        libreAccountManager.setUserAccountMode(
                            "accountUser_SignedOut"
                        )
                        privacyNoticeAcceptanceLiveEvent.postValue(
                            PrivacyNoticeEvent.PrivacyCreateAccount
                        )
                    }
                }
            }
        }
    }

    /**
     * Mirrors declinePrivacyNotice for terms of use. It runs on the IO dispatcher, signs out
     * through the account-status flow on the sensor path, and otherwise resets the account or,
     * with no account user, sends it to country confirmation.
     */
    fun declineTermsOfUse() {
        viewModelScope.launch(Dispatchers.IO) {
            if (sensorPhysicalData.sensorPhysicalDataStep ==
                SensorStep.NavigateTermsOfUseNotice
            ) {
                agreementsManager.setTermsOfUseAccepted(false)
                agreementsManager.setTermsOfUseAgreementUpdate(false)
                sensorPhysicalData.state =
                    SensorState.Idle
                // For each emitted status the user is signed out and LandingScreen is posted. The
                // coroutine stays suspended in collect until the flow completes or the scope ends.
                AccountStatusSource(ServiceDirectory.INSTANCE)
                    .accountStatusFlow()
                    .collect {
                        signOutAccountUser()
                        termsOfUseAcceptanceLiveEvent.postValue(
                            TermsOfUseEvent.LandingScreen
                        )
                    }
            } else {
                // The graph is popped before the account check, so every non-sensor outcome leaves
                // the agreements flow.
                agreementsManager.setAgreementsStage(AgreementsStage.PopGraph)
                if (libreAccountManager.hasAccountUser()) {
                    agreementsManager.setTermsOfUseAccepted(false)
                    libreAccountManager.setUserAcceptedAgreements(false)
                    // With isRweEnabled there is no last-login check, and every account user gets
                    // the full reset and goes to sign-in.
                    if (libreAccountManager.isRweEnabled) {
                        startUpManager.navigateTo(
                            StartUpStage.NavigateAccount
                        )
                        libreAccountManager.setAccountStage(AccountStage.NavigateSignIn)
                        resetAgreementsState(NoticeScope.All)
                        libreAccountManager.accountLoginInfo?.accountId = null
                        libreAccountManager.accountLoginInfo?.license = null
                        applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                        termsOfUseAcceptanceLiveEvent.postValue(
                            TermsOfUseEvent.SignIn
                        )
                    } else {
                        // Without isRweEnabled, the last-login account loses only terms
                        // acceptance, and any other account loses everything plus its login id and
                        // license. Both go to the landing screen.
                        if (libreAccountManager.isLastLoginAccount) {
                            startUpManager.navigateTo(
                                StartUpStage.LandingScreen
                            )
                            libreAccountManager.setAccountStage(AccountStage.PopGraph)
                            resetAgreementsState(NoticeScope.TermsOfUseNotice)
                            applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                            termsOfUseAcceptanceLiveEvent.postValue(
                                TermsOfUseEvent.LandingScreen
                            )
                        } else {
                            startUpManager.navigateTo(
                                StartUpStage.LandingScreen
                            )
                            libreAccountManager.setAccountStage(AccountStage.PopGraph)
                            resetAgreementsState(NoticeScope.All)
                            libreAccountManager.accountLoginInfo?.accountId = null
                            libreAccountManager.accountLoginInfo?.license = null
                            applicationStateManager.setApplicationStatus(ApplicationStatus.APPSTATELOGGEDOUT)
                            termsOfUseAcceptanceLiveEvent.postValue(
                                TermsOfUseEvent.LandingScreen
                            )
                        }
                    }
                } else {
                    // No account user goes to country confirmation in the account flow, and its
                    // flags are left unchanged.
                    startUpManager.navigateTo(
                        StartUpStage.NavigateAccount
                    )
                    libreAccountManager.setAccountStage(AccountStage.NavigateCountryConfirmation)
                    termsOfUseAcceptanceLiveEvent.postValue(
                        TermsOfUseEvent.CountryConfirmation
                    )
                }
            }
        }
    }

    /**
     * Returns isDisplayResearchLink, the flag that startResearchNotice raises and
     * onPrivacyNoticeAction clears. It reads no acceptance flag.
     */
    fun isAgreementsAccepted(): Boolean {
        return agreementsManager.isDisplayResearchLink
    }

    fun isSettingsStage(): Boolean {
        return tridentMainActivityManager.tridentMainActivityStage == TridentMainActivityManager.TridentMainActivityStage.NavigateSettings
    }

    fun isConnectedAppsStage(): Boolean {
        return tridentMainActivityManager.tridentMainActivityStage == TridentMainActivityManager.TridentMainActivityStage.NavigateConnectedApps
    }

    /**
     * Marks skip-create as selected and opens phone warnings. For a user without an account,
     * acceptPhoneWarnings then sees the flag and takes the accountless tutorial route.
     */
    fun onCreateAccountRequested() {
        libreAccountManager.setSkipCreateAnAccountSelected(true)
        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePhoneWarningsNotice)
        createAnAccountLiveEvent.postValue(CreateAccountEvent.SignUp)
    }

    fun clearAccountCreation() {
        libreAccountManager.setSkipCreateAnAccountSelected(false)
    }

    /**
     * True only while the sensor path is on the terms step. acceptTermsOfUse and declineTermsOfUse
     * branch on the same test.
     */
    fun isTermsOfUseNoticeActive(): Boolean {
        return sensorPhysicalData.sensorPhysicalDataStep ==
                SensorStep.NavigateTermsOfUseNotice
    }

    /**
     * Opens privacy and prepares account creation. It writes null, not false, to four account
     * notice flags, while resetAllAccountFlags writes false to the same four.
     */
    fun resetLibreAccountState() {
        agreementsManager.setAgreementsStage(AgreementsStage.NavigatePrivacyNotice)
        libreAccountManager.setSkipCreateAnAccountSelected(false)
        libreAccountManager.setCreateAnAccount(true)
        libreAccountManager.setPrivacyNotice(null)
        libreAccountManager.setAccountlessRweStatus(null)
        libreAccountManager.setHipaaNotice(null)
        libreAccountManager.setPhoneWarningsNotice(null)
    }

    /**
     * Terms counterpart of updateSensorStateForPrivacy. The state moves from Idle to the terms
     * notice only on the terms step. The display flag is raised in every case, with no
     * research-link condition.
     */
    fun updateTermsOfUseSensorState() {
        if (sensorPhysicalData.sensorPhysicalDataStep == SensorStep.NavigateTermsOfUseNotice) {
            if (sensorPhysicalData.state == SensorState.Idle) {
                sensorPhysicalData.state =
                    SensorState.NavigateTermsOfUseNotice
            }
        } else {
            sensorPhysicalData.state = SensorState.Idle
        }
        agreementsManager.setDisplayTermsOfUseNotice(true)
    }

    /**
     * Clears the four account notice flags and the skip-create selection, then lowers the privacy
     * display and navigate-back flags in the agreements manager.
     */
    fun resetAllAccountFlags() {
        libreAccountManager.setPrivacyNotice(false)
        libreAccountManager.setAccountlessRweStatus(false)
        libreAccountManager.setHipaaNotice(false)
        libreAccountManager.setPhoneWarningsNotice(false)
        libreAccountManager.setSkipCreateAnAccountSelected(false)
        agreementsManager.setDisplayPrivacyNotice(false)
        agreementsManager.setNavigateBack(false)
    }

    /**
     * True only when the sensor path is on privacy and the privacy update flag is still set.
     * acceptPrivacyNotice clears that flag.
     */
    fun isPrivacyNoticePending(): Boolean {
        return sensorPhysicalData.sensorPhysicalDataStep ==
                SensorStep.NavigatePrivacyNotice && agreementsManager.isPrivacyNoticeAgreementUpdate
    }

    /**
     * True off the privacy step, and also on it when the state is NavigateTermsOfUseNotice.
     * Example: right after acceptTermsOfUse moves the step to privacy, the state is
     * NavigateTermsOfUseNotice, so this returns true.
     */
    fun isPrivacyNoticeInactive(): Boolean {
        return (sensorPhysicalData.sensorPhysicalDataStep != SensorStep.NavigatePrivacyNotice
                || sensorPhysicalData.state == SensorState.NavigateTermsOfUseNotice)
    }

    /**
     * Returns isSignInOptional, not hasAccountUser(). isLibreAccountSignedIn returns the latter.
     */
    fun hasLibreAccount(): Boolean {
        return libreAccountManager.isSignInOptional
    }

    /**
     * True only on the terms sensor step while the terms update flag is still set.
     * acceptTermsOfUse and declineTermsOfUse clear the flag.
     */
    fun isTermsOfUseAcceptable(): Boolean {
        return sensorPhysicalData.sensorPhysicalDataStep ==
                SensorStep.NavigateTermsOfUseNotice && agreementsManager.isTermsOfUseAgreementUpdate
    }

    /**
     * True only on the phone-warnings sensor step while its update flag is set.
     * acceptPhoneWarnings clears it.
     */
    fun isPhoneWarningsPending(): Boolean {
        return sensorPhysicalData.sensorPhysicalDataStep ==
                SensorStep.NavigatePhoneWarningsNotice && agreementsManager.isPhoneWarningsUpdate
    }

    /**
     * Returns isSignInOptional, the same value as isAccountSignedIn and hasLibreAccount.
     */
    fun isAccountSessionValid(): Boolean {
        return libreAccountManager.isSignInOptional
    }
}
