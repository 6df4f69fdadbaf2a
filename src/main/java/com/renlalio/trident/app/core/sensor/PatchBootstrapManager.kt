/*
 * Restores an already-activated sensor from the repository at startup and reports the result as a
 * Pair: the first value is one of the STARTUP_STATE constants, the second is the warmup minutes
 * left, or 0. bootStrap runs once per process because of the isInitialized gate. For device type 3
 * it builds connection parameters from the stored sensor record, asks ServiceAdaptor to connect,
 * records the activation, posts an activation event on the EventBus and starts the foreground
 * service. checkActiveSensor repeats the lookup, the parameter building and the event posting, but
 * has no gate, makes no connect call, records no activation and starts no service.
 */
package com.renlalio.trident.app.core.sensor

import android.content.Context
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.data.SensorActivationStore
import com.renlalio.trident.app.data.repository.SensorRepository
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.mobileservices.ServiceAdaptor
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DeviceActivatedEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.libre3SensorInitParam
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.startup.Bootstrapper

import java.util.Base64

object PatchBootstrapManager {

    private val TAG = javaClass.name

    /**
     * bootStrap sets this before any sensor check, so a call that ends in STARTUP_STATE_NO_PATCH
     * still makes later calls return ALREADY_INITIALIZED; nothing in this object resets it.
     */
    var isInitialized = false

    fun bootStrap(): Pair<Int,Int> {
        Logger.info(TAG, { "PatchBootstrapManager bootStrap" })
        if (isInitialized) return Pair(STARTUP_STATE_ALREADY_INITIALIZED, 0)
        isInitialized = true

        var activeSensor = SensorRepository.activeSensor()
        // For a missing record the safe call yields null, and null == false is false, so this
        // clears only a record whose isValid() returns false; both cases then return NO_PATCH.
        if (activeSensor?.isValid() == false) {
            activeSensor = null
        }
        if (activeSensor == null) {
            return Pair(STARTUP_STATE_NO_PATCH, 0)
        }

        // assume sensor consumed life for the time passed since activation (in minutes)
        val assumedLifeCount =  (AppClock.currentTimeSeconds() - activeSensor.activationDateUTC.time / 1000) / 60

        when (activeSensor.deviceType) {
            3 -> {
                // assumedLifeCount uses integer division on whole seconds: an activation time of
                // 1,000,000,000 ms is 1,000,000 s, and at 1,000,659 s the count is 659 / 60 = 10
                // minutes.
                val msg = "Have active patch ${activeSensor.sensorUID} with assumedLifeCount $assumedLifeCount (${activeSensor.activationDateUTC})"
                Logger.info(TAG, { msg })

                // initParam is filled entirely from the stored record; it feeds initiateConnect
                // and also supplies the decoded PIN bytes carried in the event below.
                val initParam = libre3SensorInitParam()

                initParam.firstConnect = false
                initParam.activationTime = activeSensor.activationDateUTC
                // Base64.getDecoder() throws IllegalArgumentException on text that is not valid
                // Base64; the exception leaves bootStrap with isInitialized already true.
                initParam.blePIN = Base64.getDecoder().decode(activeSensor.blePIN)
                initParam.serialNumber = activeSensor.serialNumber
                initParam.lastLifeCountReceived = activeSensor.currentLifeCount
                initParam.lastHistoricLifeCountReceived = activeSensor.lastHistoricLifCount
                initParam.lastEventReceived = activeSensor.lastEvent
                initParam.securityVersion = activeSensor.securityVersion
                initParam.useBLDirectConnect = true
                initParam.wearDuration = activeSensor.wearDuration

                // A record with no factory data is reconnected as a first connection, overriding
                // the false set above.
                if (activeSensor.factoryData == null) {
                    initParam.firstConnect = true
                }

                // The preferences file and the key read from it share one name; when no value is
                // stored, exportedkAuth keeps whatever the parameter object starts with.
                val sharedPrefs = TridentMainApplication.appContext()
                    .getSharedPreferences("Libre3PatchContext", Context.MODE_PRIVATE)
                val strImportedAuth =
                    sharedPrefs.getString("Libre3PatchContext", null)
                if (strImportedAuth != null) {
                    initParam.exportedkAuth = Base64.getDecoder().decode(strImportedAuth)
                }

                // A null result from initiateConnect ends startup as NO_PATCH before the
                // activation is recorded, the event is sent or the service is started.
                val asAdaptor = ServiceAdaptor.getInstance()
                asAdaptor.initiateConnect(3,
                    activeSensor.sensorUID,"Libre3_Sensor_1",
                    initParam
                ) ?: return Pair(STARTUP_STATE_NO_PATCH, 0)

                SensorActivationStore.recordActivation(activeSensor.activationDateUTC)

                // The event repeats the stored record's fields, adds the PIN bytes decoded into
                // initParam, and passes the constant arguments 1.0 and true.
                val msLibre3DeviceActivatedEvent =
                    MSLibre3DeviceActivatedEvent(
                        activeSensor.deviceType,
                        activeSensor.serialNumber,
                        activeSensor.sensorUID,
                        activeSensor.productType,
                        activeSensor.localization,
                        activeSensor.generation,
                        activeSensor.fwVersion,
                        activeSensor.activationDateUTC,
                        activeSensor.wearDuration,
                        activeSensor.warmupDuration,
                        activeSensor.status,
                        activeSensor.receiverID,
                        1.0,
                        initParam.blePIN,
                        activeSensor.securityVersion,
                        true
                    )

                Logger.info(TAG, { "PatchBootstrapManager bootStrap send MSLibre3DeviceActivatedEvent" })
                EventBus.getInstance().sendEvent(msLibre3DeviceActivatedEvent)

                Logger.info(TAG, { "PatchBootstrapManager bootStrap startMobileForegroundService" })
                // The event is already posted when the foreground service is started, and the
                // warmup result is computed only after both.
                Bootstrapper.startMobileForegroundService()

                // assumedLifeCount is in minutes, so warmupDuration is subtracted as minutes. For
                // example, warmupDuration 60 with 45 minutes elapsed gives WARMUP with 15. At 60
                // minutes or more the result is ACTIVE with 0.
                val warmupLeft = activeSensor.warmupDuration - assumedLifeCount.toInt()
                if (warmupLeft > 0) return Pair(STARTUP_STATE_PATCH_WARMUP, warmupLeft)
                return Pair(STARTUP_STATE_PATCH_ACTIVE, 0)
            }

            // Type 4 returns ACTIVE at once, with no connect, activation record, event or service
            // start, and the elapsed time is ignored.
            4 -> {
                return Pair(STARTUP_STATE_PATCH_ACTIVE, 0)
            }

            else -> {
                Logger.error(TAG, "Virtual sensor bootup not supported in this version")
                return Pair(STARTUP_STATE_NO_PATCH, 0)
            }
        }
    }

    /**
     * Builds the same parameters and posts the same event as bootStrap's type-3 branch. It neither
     * checks nor sets isInitialized, so each call posts one more event.
     */
    fun checkActiveSensor(): Pair<Int,Int> {
        Logger.info(TAG, { "PatchBootstrapManager checkActiveSensor" })
        var activeSensor = SensorRepository.activeSensor()
        if (activeSensor?.isValid() == false) {
            activeSensor = null
        }
        if (activeSensor == null) {
            return Pair(STARTUP_STATE_NO_PATCH, 0)
        }

        // assume sensor consumed life for the time passed since activation (in minutes)
        val assumedLifeCount =  (AppClock.currentTimeSeconds() - activeSensor.activationDateUTC.time / 1000) / 60

        when (activeSensor.deviceType) {
            3 -> {
                val msg = "Have active patch ${activeSensor.sensorUID} with assumedLifeCount $assumedLifeCount (${activeSensor.activationDateUTC})"
                Logger.info(TAG, { msg })

                val initParam = libre3SensorInitParam()

                initParam.firstConnect = false
                initParam.activationTime = activeSensor.activationDateUTC
                initParam.blePIN = Base64.getDecoder().decode(activeSensor.blePIN)
                initParam.serialNumber = activeSensor.serialNumber
                initParam.lastLifeCountReceived = activeSensor.currentLifeCount
                initParam.lastHistoricLifeCountReceived = activeSensor.lastHistoricLifCount
                initParam.lastEventReceived = activeSensor.lastEvent
                initParam.securityVersion = activeSensor.securityVersion
                initParam.useBLDirectConnect = true
                initParam.wearDuration = activeSensor.wearDuration

                if (activeSensor.factoryData == null) {
                    initParam.firstConnect = true
                }

                val sharedPrefs = TridentMainApplication.appContext().getSharedPreferences("Libre3PatchContext", Context.MODE_PRIVATE)
                val strImportedAuth = sharedPrefs.getString("Libre3PatchContext", null)
                if (strImportedAuth != null) {
                    initParam.exportedkAuth = Base64.getDecoder().decode(strImportedAuth)
                }

                val msLibre3DeviceActivatedEvent = MSLibre3DeviceActivatedEvent(
                    activeSensor.deviceType,
                    activeSensor.serialNumber,
                    activeSensor.sensorUID,
                    activeSensor.productType,
                    activeSensor.localization,
                    activeSensor.generation,
                    activeSensor.fwVersion,
                    activeSensor.activationDateUTC,
                    activeSensor.wearDuration,
                    activeSensor.warmupDuration,
                    activeSensor.status,
                    activeSensor.receiverID,
                    1.0,
                    initParam.blePIN,
                    activeSensor.securityVersion,
                    true
                )

                Logger.info(TAG, { "PatchBootstrapManager checkActiveSensor send MSLibre3DeviceActivatedEvent" })
                EventBus.getInstance().sendEvent(msLibre3DeviceActivatedEvent)

                // The arithmetic matches bootStrap's. When warmup has run out this branch has no
                // return, so control leaves the when and reaches the ACTIVE return after it.
                val warmupLeft = activeSensor.warmupDuration - assumedLifeCount.toInt()
                if (warmupLeft > 0) return Pair(STARTUP_STATE_PATCH_WARMUP, warmupLeft)
            }

            4 -> {
                return Pair(STARTUP_STATE_PATCH_ACTIVE, 0)
            }

            else -> {
                Logger.error(TAG, "Virtual sensor bootup not supported in this version")
                return Pair(STARTUP_STATE_NO_PATCH, 0)
            }
        }
        // Reached only from device type 3 with warmupLeft at 0 or below, since every other branch
        // returns.
        return Pair(STARTUP_STATE_PATCH_ACTIVE, 0)
    }

    // Startup state already initialized
    const val STARTUP_STATE_ALREADY_INITIALIZED =       0
    // No patch boot up state
    const val STARTUP_STATE_NO_PATCH =                  1
    const val STARTUP_STATE_PATCH_ENDED =               2
    /**
     * WARMUP is the only state here returned with a nonzero second value, the minutes left; every
     * other state is paired with 0.
     */
    const val STARTUP_STATE_PATCH_WARMUP =              3
    const val STARTUP_STATE_PATCH_ACTIVE =              4
}
