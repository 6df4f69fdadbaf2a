/*
 * Android service that hosts the mobile-services adaptor. It sends the adaptor's events to the app
 * event bus and its log lines to Logger. Once Bootstrapper reports startup ready, onCreate
 * initializes the adaptor, preloads the sensor definition and runs the patch bootstrap, keeping
 * the result in the companion's bootstrapResult. onStartCommand enters or leaves foreground mode,
 * with a notification and a partial wake lock, depending on the intent action. Bound clients get
 * the instance through LocalBinder, then call checkPatchBootstrap or the virtual-device methods,
 * which activate and connect sensor type 4 through the same adaptor.
 */
package com.renlalio.trident.app.services.mobileService

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.navigation.NavDeepLinkBuilder
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.core.sensor.PatchBootstrapManager
import com.renlalio.trident.app.frameworks.mobileservices.MSDevice
import com.renlalio.trident.app.frameworks.mobileservices.MSEvent
import com.renlalio.trident.app.frameworks.mobileservices.MSLogType
import com.renlalio.trident.app.frameworks.mobileservices.ServiceAdaptor
import com.renlalio.trident.app.frameworks.mobileservices.iServiceAdaptorCallback
import com.renlalio.trident.app.frameworks.mobileservices.libre3.MSLibre3ActivationResponse
import com.renlalio.trident.app.frameworks.mobileservices.libre3.libre3SensorInitParam
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.util.AppHelper
import com.freestylelibre3.app.us.R
import java.util.Date

class MobileManagerService : Service() {
    private val binder = LocalBinder()

    /**
     * Built lazily. Its first use is normally startServiceAdapter, but a bound client calling a
     * virtual-device method earlier would create it first.
     */
    private val serviceAdapter: ServiceAdaptor by lazy { ServiceAdaptorInitializer.initialize() }

    /**
     * A partial wake lock keeps the CPU running while the screen is off. It is acquired with no
     * timeout, so it stays held until stopForegroundService releases it.
     */
    private val wakeLock: PowerManager.WakeLock by lazy {
        getSystemService(PowerManager::class.java)!!.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            LIBRE3_SERVICE_WAKE_LOCK
        )
    }

    companion object {
        /**
         * javaClass inside the companion refers to the companion's own class, so the tag ends in
         * $Companion.
         */
        val TAG: String = javaClass.name
        private const val LIBRE3_SERVICE_WAKE_LOCK = "TridentMain:MobileService"

        /**
         * This is set by startPatchBootstrap or checkPatchBootstrap. Reading it before either has
         * run throws UninitializedPropertyAccessException.
         */
        lateinit var bootstrapResult: Pair<Int, Int>
    }

    inner class LocalBinder : Binder() {
        fun getService(): MobileManagerService = this@MobileManagerService
    }

    /**
     * Tapping the notification opens the welcome destination of the nav graph in
     * TridentMainActivity.
     */
    private fun startForegroundService() {
        // Create an Intent to launch the app explicitly
        val pendingIntent: PendingIntent = NavDeepLinkBuilder(baseContext)
            .setGraph(R.navigation.nav_graph)
            .setDestination(R.id.welcomeFragment)
            .setComponentName(TridentMainActivity::class.java)
            .createPendingIntent()

        // The notification is ongoing and alerts only once, so later updates with the same id stay
        // silent.
        val notification: Notification =
            NotificationCompat.Builder(
                applicationContext,
                Bootstrapper.notificationChannels.sensorNotificationChannel.id
            )
                .setContentTitle(getString(R.string.foregroundServicesTitle))
                .setContentText(getString(R.string.foregroundServicesText))
                .setSmallIcon(R.drawable.ic_stat_notify_l_3_sensor)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build()

        // Using the fixed id 1 means another START intent replaces the same notification instead
        // of adding a new one.
        startForeground(1, notification)
        // The wake lock is reference-counted by default, so this guard stops repeated START
        // intents from stacking up acquires that a single release would not undo.
        if(!wakeLock.isHeld)
            wakeLock.acquire()

    }

    /**
     * The result is stored in the companion so other code can read the startup state after the
     * adaptor has started.
     */
    private fun startPatchBootstrap(){
        Logger.debug(TAG) { "MobileManagerService startPatchBootstrap" }
        // STARTUP_STATE_PATCH_WARMUP means a patch is active and in warmup, and second then holds
        // the warmup time left in minutes.
        bootstrapResult = PatchBootstrapManager.bootStrap()
        // Only the warmup state is logged; other states are stored without a message.
        if(bootstrapResult.first == PatchBootstrapManager.STARTUP_STATE_PATCH_WARMUP)
            Logger.info(TAG, "A Patch is active and in warmup, ${bootstrapResult.second} min remaining)")

    }

    /**
     * Public re-check for bound clients. It uses checkActiveSensor instead of bootStrap and
     * overwrites the stored result.
     */
    fun checkPatchBootstrap(){
        Logger.debug(TAG) { "MobileManagerService checkPatchBootstrap" }
        bootstrapResult = PatchBootstrapManager.checkActiveSensor()
        if(bootstrapResult.first == PatchBootstrapManager.STARTUP_STATE_PATCH_WARMUP)
            Logger.info(TAG, "A Patch is active and in warmup, ${bootstrapResult.second} min remaining)")
    }

    /**
     * The callback must be registered before the preload and the bootstrap, so that events and
     * logs from those steps reach the event bus and Logger.
     */
    private fun startServiceAdapter(){
        serviceAdapter.initialize(applicationContext, serviceAdaptorCallback)
        // Preload the sensor definition for sensor type 3
        serviceAdapter.preloadDefinition(3, "Libre3_Sensor_1")

        startPatchBootstrap()
    }

    /**
     * The wake lock is released before stopping. stopForeground(true) also removes the
     * notification. stopSelf does not end the service while clients are still bound.
     */
    private fun stopForegroundService(){
        if(wakeLock.isHeld)
            wakeLock.release()
        stopForeground(true)
        stopSelf()
    }

    private val serviceAdaptorCallback = object : iServiceAdaptorCallback{
        override fun onEvent(event: MSEvent?) {
            // Every adaptor event, including a null one, is passed on unchanged to the app event
            // bus.
            Bootstrapper.eventBus.sendEvent(event)
        }

        override fun onTerminate(device: MSDevice?) {
            Logger.warn(TAG, "${AppHelper.getLogPrefix()} foreground service iServiceAdaptorCallback Terminated")
        }

        // Errors are only logged here; nothing is retried or stopped.
        override fun onError(device: MSDevice, error: Int) {
            Logger.error(TAG, "${AppHelper.getLogPrefix()} foreground service  Error $error, device : ${device.address}")
        }

        override fun onLog(
            logType: MSLogType?,
            logTime: Date?,
            logClassName: String?,
            logText: String?
        ) {
            // A null class name is replaced so the log tag is never null.
            val from = logClassName ?: "NULL_SOURCE"

            // A null logText is logged as the text "null". A null logType, or any type not listed,
            // is dropped without being logged.
            when(logType){
                MSLogType.DEBUG -> Logger.debug(from, logText.toString())
                MSLogType.INFO -> Logger.info(from, logText.toString())
                MSLogType.ERROR -> Logger.error(from, logText.toString())
                MSLogType.WARNING -> Logger.warn(from, logText.toString())
                MSLogType.DIAGNOSTIC -> Logger.diagnoseLog(from, logText.toString())
                else -> {}
            }
        }
    }

    /**
     * Every bind returns the same binder, which hands out this service instance.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        Logger.debug(TAG) { "MobileManagerService onCreate" }

        // The adaptor is started only after app startup is ready, not on the onCreate path itself.
        Bootstrapper.getStartupEvents().onReady {
            LogUsageOfServices.logPowerUsage(applicationContext)
            startServiceAdapter()
        }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Logger.debug(TAG, "onStartCommand ${intent?.action}")

        // Only these two exact action strings have an effect. A restart after START_STICKY passes
        // a null intent, so it does not re-enter foreground mode.
        if (intent?.action == "com.renlalio.trident.action.START_FOREGROUND") {
            startForegroundService()

        } else if (intent?.action == "com.renlalio.trident.STOP_FOREGROUND"){
            stopForegroundService()
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    /**
     * Activates and connects a virtual Libre 3 device (sensor type 4).
     */
    fun startVirtualDevice(idByteString : String) : Pair<MSDevice?, MSLibre3ActivationResponse?>{
        // New parameters with their defaults, changed below only when activation fails.
        val initParam = libre3SensorInitParam()

        val activationResponse = serviceAdapter.activateDevice(4, idByteString)
        // A null response and a response that is not activated are handled the same way.
        if(activationResponse == null || !activationResponse.isActivated)
            // Not activated: reset the last received life count
            initParam.lastLifeCountReceived = 0

        // The connection is started whatever the activation outcome was.
        val metaDevice = serviceAdapter.initiateConnect(
            4,
            idByteString,
            "Libre3_Sensor_1",
            initParam
        )

        // The cast throws ClassCastException if the adaptor returns a non-null response of another
        // type.
        return Pair(metaDevice, activationResponse as MSLibre3ActivationResponse?)
    }

    /**
     * Activates and connects a virtual Libre 3 device (sensor type 4) whose device time
     * runs faster by the given time acceleration factor.
     */
    fun startVirtualDeviceWithTimeAcceleration(
        idByteString: String,
        timeAccelerationFactor: Double
    ): Pair<MSDevice?, MSLibre3ActivationResponse?>{
        val initParam = libre3SensorInitParam()

        // Same as startVirtualDevice, except that the device clock runs faster by
        // timeAccelerationFactor.
        val activationResponse = serviceAdapter.activateDeviceWithTimeAcceleration(
            4,
            idByteString,
            timeAccelerationFactor
        )

        if (activationResponse == null || !activationResponse.isActivated) {
            // Not activated: reset the last received life count
            initParam.lastLifeCountReceived = 0
        }

        // This cast smart-casts activationResponse for the lines below, and it throws if the
        // response is of another type. Activation time and wear duration are stored whenever a
        // response exists, even one that is not activated.
        activationResponse as MSLibre3ActivationResponse?
        if (activationResponse != null) Bootstrapper.setActivation(
            activationResponse.getActivationTime(),
            activationResponse.getWearDuration()
        )

        // Unlike startVirtualDevice, this passes the extra "libre3ActivityScanSensor" argument to
        // the connection call.
        val metaDevice = serviceAdapter.initiateConnect(
            4,
            idByteString,
            "Libre3_Sensor_1",
            initParam,
            "libre3ActivityScanSensor"
        )

        return Pair(metaDevice, activationResponse)
    }
}
