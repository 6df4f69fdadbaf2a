/*
 * Drives the unit-of-measure tutorial flow. It reads the stored glucose-unit setting to choose a
 * single-unit or both-units entry point, sends navigation through the tour and startup managers,
 * and reports each step to the UI through four LiveEvent streams that are exposed as read-only
 * LiveData. Saving a chosen unit stores it through the settings manager, then resets the alarm
 * engine in a coroutine that switches to the main dispatcher to publish loading, first-time or
 * busy states. storeUserUOMInitialValue must run before saveSelectedGlucoseUnit, because whether
 * the captured value is null decides how the reset runs.
 */
package com.renlalio.trident.app.ui.tutorials.units.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.renlalio.trident.app.account.session.AccountManager
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.ui.settings.manager.SettingsUiManager
import com.renlalio.trident.app.ui.settings.manager.model.GlucoseUnit
import com.renlalio.trident.app.ui.startup.manager.StartUpManager
import com.renlalio.trident.app.ui.tutorials.units.manager.UnitOfMeasureTourManager
import com.renlalio.trident.app.ui.tutorials.units.manager.UnitOfMeasurementInfo
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.LiveEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UnitOfMeasureTourViewModel : ViewModel() {
    private val startUpManager: StartUpManager
    private val settingsUiManager: SettingsUiManager by lazy { SettingsUiManager }
    private val TAG: String
    private val _unitOfMeasureTourEntryPointLiveEvent = LiveEvent<UnitOfMeasureTourEntryPoint>()
    private val _fixedUnitOfMeasureTourLiveEvent = LiveEvent<FixedUnitOfMeasureTourEvent>()
    private val _selectUnitOfMeasureTourLiveEvent = LiveEvent<SelectUnitOfMeasureTourEvent>()
    private val libreAccountManager: AccountManager
    private val unitOfMeasureTourManager: UnitOfMeasureTourManager
    private val carbohydratesTourLiveEvent = LiveEvent<CarbohydratesTourEvent>()

    private val MG_PER_DECILITER_CONFIG_KEY: String
    private val MMOL_PER_LITER_CONFIG_KEY: String
    private val MMOL_MG_CONFIG_VALUE: String
    /**
     * Null until storeUserUOMInitialValue runs, and also null when the runtime key holds no
     * String; a null value makes the reset take the first-selection path.
     */
    private var userUOMInitialValue: String? = null

    init {
        startUpManager = StartUpManager
        TAG = UnitOfMeasureTourViewModel::class.java.name
        libreAccountManager = AccountManager
        unitOfMeasureTourManager = UnitOfMeasureTourManager
        MG_PER_DECILITER_CONFIG_KEY = "mg"
        MMOL_PER_LITER_CONFIG_KEY = "mmol"
        MMOL_MG_CONFIG_VALUE = "both"
    }


    sealed class UnitOfMeasureTourEntryPoint {
        object UnitOfMeasureTourEntryPointNone : UnitOfMeasureTourEntryPoint()
        object SingleUnitEntryPoint : UnitOfMeasureTourEntryPoint()
        object BothUnitsEntryPoint : UnitOfMeasureTourEntryPoint()
    }

    sealed class FixedUnitOfMeasureTourEvent {
        class FixedUnitOfMeasureTourWithInfo(val unitOfMeasurementInfo: UnitOfMeasurementInfo) :
            FixedUnitOfMeasureTourEvent()

        object FixedUnitOfMeasureTourDismissed : FixedUnitOfMeasureTourEvent()
    }

    sealed class CarbohydratesTourEvent {
        object CarbohydratesTourCompleted : CarbohydratesTourEvent()
    }

    sealed class SelectUnitOfMeasureTourEvent {
        object SelectTourReset : SelectUnitOfMeasureTourEvent()
        object SelectTourFinished : SelectUnitOfMeasureTourEvent()
        object SelectTourFirst : SelectUnitOfMeasureTourEvent()
        object SelectTourBusy : SelectUnitOfMeasureTourEvent()
        object SelectTourLoading : SelectUnitOfMeasureTourEvent()
    }

    /**
     * Maps an exact "mg" or "mmol" to itself and any other string to "both"; for example "mmol"
     * gives "mmol", while an unknown value gives "both". The hard cast throws if the stored value
     * is absent or not a String.
     */
    private fun getUnitOfMeasureConfigValue(): String {
        val value = AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.UnitOfMeasure.toString()) as String
        return if (value == MG_PER_DECILITER_CONFIG_KEY) {
            "mg"
        } else if (value == MMOL_PER_LITER_CONFIG_KEY) {
            "mmol"
        } else {
            MMOL_MG_CONFIG_VALUE
        }
    }


    val carbohydratesTourLiveEvent_: LiveData<CarbohydratesTourEvent>
        get() = carbohydratesTourLiveEvent
    val fixedUnitOfMeasureTourLiveEvent: LiveData<FixedUnitOfMeasureTourEvent>
        get() = _fixedUnitOfMeasureTourLiveEvent
    val selectUnitOfMeasureTourLiveEvent: LiveData<SelectUnitOfMeasureTourEvent>
        get() = _selectUnitOfMeasureTourLiveEvent
    val unitOfMeasureTourEntryPointLiveEvent: LiveData<UnitOfMeasureTourEntryPoint>
        get() = _unitOfMeasureTourEntryPointLiveEvent

    fun emitUnitOfMeasureTourEntryPoint() {
        // Only the "both" result opens the two-unit entry point; both "mg" and "mmol" lead to
        // SingleUnitEntryPoint.
        if (getUnitOfMeasureConfigValue() == MMOL_MG_CONFIG_VALUE) _unitOfMeasureTourEntryPointLiveEvent.post(
            UnitOfMeasureTourEntryPoint.BothUnitsEntryPoint
        ) else _unitOfMeasureTourEntryPointLiveEvent.post(
            UnitOfMeasureTourEntryPoint.SingleUnitEntryPoint
        )
    }

    fun showFixedUnitOfMeasureTour() {
        unitOfMeasureTourManager.navigateTo(
            UnitOfMeasureTourManager.UnitOfMeasureTourDestination.NavigateUnitOfMeasurementTutorialFixedFragment
        )
        // Pairs the current and alternate units as they are at this moment, so the posted info
        // matches the settings when the fixed tour opens.
        val unitOfMeasurementInfo = UnitOfMeasurementInfo(
            settingsUiManager.getCurrentUnit(),
            settingsUiManager.getAlternateUnit()
        )
        // Called with default arguments, so a first reset publishes no select-tour state; if the
        // engine was already reset, Loading and then Busy are still emitted on the select stream.
        resetAlarmEngine()
        _fixedUnitOfMeasureTourLiveEvent.post(
            FixedUnitOfMeasureTourEvent.FixedUnitOfMeasureTourWithInfo(
                unitOfMeasurementInfo
            )
        )
    }

    fun emitFixedTourDismissed() {
        _fixedUnitOfMeasureTourLiveEvent.post(FixedUnitOfMeasureTourEvent.FixedUnitOfMeasureTourDismissed)
    }

    fun finishSelectUnitOfMeasureTour() {
        _selectUnitOfMeasureTourLiveEvent.post(SelectUnitOfMeasureTourEvent.SelectTourFinished)
    }


    fun completeCarbohydratesTour() {
        libreAccountManager.completeUnitsOfMeasure()
        // Safety information wins over alarms: when both are enabled, the glucose reading tutorial
        // is chosen.
        if (libreAccountManager.isSafetyInformationEnabled) {
            startUpManager.navigateTo(StartUpManager.StartUpDestination.NavigateTutorialGlucoseReading)
        } else if (libreAccountManager.isEnableAlarms) {
            startUpManager.navigateTo(StartUpManager.StartUpDestination.NavigateTutorialAlarms)
        } else {
            startUpManager.navigateTo(StartUpManager.StartUpDestination.NavigateSensorResults)
        }
        // Posted only after the units step is marked complete and navigation has been requested.
        carbohydratesTourLiveEvent.post(CarbohydratesTourEvent.CarbohydratesTourCompleted)
    }

    fun saveSelectedGlucoseUnit(glucoseUnit: GlucoseUnit) {
        Log.d(TAG, "saveSelectedGlucoseUnit called with glucoseUnit: $glucoseUnit")
        settingsUiManager.saveGlucoseUnit(glucoseUnit)
        // A stored initial unit marks the bootstrap as patched right here, before the reset
        // starts; when it is null, the reset still marks it patched inside its coroutine.
        if (userUOMInitialValue != null)
            Bootstrapper.setBootstrapPatched(true)
        // Passes the field explicitly, because the parameter of the same name shadows it inside
        // resetAlarmEngine.
        resetAlarmEngine(true, userUOMInitialValue)
    }

    /**
     * When the engine has not been reset yet, the coroutine marks the bootstrap patched and
     * resets. With checkPatchBootstrap it resets a second time and publishes Loading before that
     * reset. For a null initial unit it also turns event subscriptions off first and publishes
     * First at the end. When the engine was already reset, it publishes Loading, resets, then
     * publishes Busy, and ignores both parameters.
     */
    private fun resetAlarmEngine(checkPatchBootstrap: Boolean = false, userUOMInitialValue: String? = null) {
        if (!Bootstrapper.isAlarmEngineReset) {
            // GlobalScope is bound to no lifecycle, so this work keeps running after the ViewModel
            // is cleared.
            GlobalScope.launch {
                Bootstrapper.setBootstrapPatched(true)
                Bootstrapper.alarmEngine.resetEngine()
                if (checkPatchBootstrap) {
                    Log.d(
                        TAG, "UOMViewModel resetAlarmEngine (!Bootstrapper.isAlarmEngineReset) " +
                                "call resetEngine() " +
                                "checkPatchBootstrap userUOMInitialValue $userUOMInitialValue"
                    )
                    if (userUOMInitialValue == null) {
                        Bootstrapper.alarmEngine.setSubscribedEvents(false)
                    }
                    // The value is set inside withContext(Dispatchers.Main), away from the Default
                    // dispatcher that GlobalScope.launch runs on.
                    withContext(Dispatchers.Main) { _selectUnitOfMeasureTourLiveEvent.setValue(SelectUnitOfMeasureTourEvent.SelectTourLoading) }
                    Bootstrapper.alarmEngine.resetEngine()
                    if (userUOMInitialValue == null) {
                        withContext(Dispatchers.Main) { _selectUnitOfMeasureTourLiveEvent.setValue(SelectUnitOfMeasureTourEvent.SelectTourFirst) }
                    }
                }
            }

        } else {
            GlobalScope.launch {
                withContext(Dispatchers.Main) { _selectUnitOfMeasureTourLiveEvent.setValue(SelectUnitOfMeasureTourEvent.SelectTourLoading) }
                Bootstrapper.alarmEngine.resetEngine()
                Log.d(TAG, "UOMViewModel resetAlarmEngine (Bootstrapper.isAlarmEngineReset) " +
                        "true called resetEngine() again")
                withContext(Dispatchers.Main) { _selectUnitOfMeasureTourLiveEvent.setValue(SelectUnitOfMeasureTourEvent.SelectTourBusy) }
            }

        }

    }

    fun navigateToCarbohydratesTour() {
        unitOfMeasureTourManager.navigateTo(UnitOfMeasureTourManager.UnitOfMeasureTourDestination.NavigateCarbohydratesTourFragment)
    }

    fun navigateToSelectUnitOfMeasureTour() {
        unitOfMeasureTourManager.navigateTo(UnitOfMeasureTourManager.UnitOfMeasureTourDestination.NavigateUnitOfMeasurementTutorialSelectFragment)
    }

    /**
     * The safe cast gives null when the key holds no String. Call this before
     * saveSelectedGlucoseUnit so that the captured value takes effect.
     */
    fun storeUserUOMInitialValue() {
        userUOMInitialValue =
            AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsRuntimeKeys.UserGlucoseUnit.name) as? String
    }
}
