package com.renlalio.trident.app.startup

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.PowerManager
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.account.session.AccountManager
import com.renlalio.trident.app.account.session.UserSession
import com.renlalio.trident.app.agreements.data.AgreementsManager
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.sensor.SensorManager
import com.renlalio.trident.app.core.state.CorePreferences
import com.renlalio.trident.app.data.SensorActivationStore
import com.renlalio.trident.app.database.TridentDatabase
import com.renlalio.trident.app.frameworks.alarms.AlarmEngine
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.storage.preference.set
import com.renlalio.trident.app.glucose.GlucoseFormat
import com.renlalio.trident.app.services.MediaSoundManager
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.labeling.LabelingServerApi
import com.renlalio.trident.app.services.labeling.LabelingUtil
import com.renlalio.trident.app.services.notificationService.NotificationChannelRegistry
import kotlinx.coroutines.Job
import java.util.Date

/** Builds and holds the app's services, made on first use from the running Application. */
object Bootstrapper {

    private val context: Context get() = TridentMainApplication.instance

    private var databaseOf: Pair<Context, TridentDatabase>? = null

    /** One database for the running Application. */
    val database: TridentDatabase
        get() = databaseOf?.takeIf { it.first === context }?.second
            ?: TridentDatabase(context).also { databaseOf = context to it }

    val corePreferences: CorePreferences
        get() = CorePreferences(context.getSharedPreferences("CorePreferences", Context.MODE_PRIVATE))

    /** The app's own shared preferences. */
    fun sharedPreferences(): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun configStore() = AppConfig

    fun appConfig() = AppConfig

    val appConfig get() = AppConfig

    val labelingUtil get() = LabelingUtil

    /** Where consents are recorded: the account manager. */
    val consentSettings get() = AccountManager

    /** The agreements the user accepted. */
    fun accountSettings() = AgreementsManager

    fun getAccountManager() = AccountManager

    val eventBus: EventBus get() = EventBus.getInstance()

    val alarmEngine get() = AlarmEngine

    val userSession get() = UserSession

    val sensorManager get() = SensorManager

    /** The app's start-up; done once the Application has started. */
    val initializationJob = Job()

    fun getStartupEvents() = StartupEvents(initializationJob)

    private var notificationChannelsOf: NotificationChannelRegistry? = null

    /** The notification channels of the running Application. */
    val notificationChannels: NotificationChannelRegistry
        get() = notificationChannelsOf?.takeIf { it.context === context }
            ?: NotificationChannelRegistry(context).also { notificationChannelsOf = it }

    val notificationsManager get() = notificationChannels

    val notificationManager: NotificationManager get() = context.getSystemService(NotificationManager::class.java)!!

    fun provideNotificationManager() = notificationManager

    private var mediaSoundManagerOf: Pair<Context, MediaSoundManager>? = null

    /** The alarm tones of the running Application. */
    val mediaSoundManager: MediaSoundManager
        get() = mediaSoundManagerOf?.takeIf { it.first === context }?.second
            ?: MediaSoundManager(context).also { mediaSoundManagerOf = context to it }

    /** Keeps the phone awake for that long. */
    fun acquireWakeLock(seconds: Int) {
        context.getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TridentMain:Bootstrapper").acquire(seconds * 1000L)
    }

    /** Starts the sensor service (MobileManagerService). */
    fun startService() {
        context.startService(Intent().setClassName(context, MOBILE_MANAGER_SERVICE))
    }

    /** A sensor was activated: when, and for how long it lasts (minutes). */
    fun setActivation(activationTime: Date, wearDuration: Int) {
        SensorActivationStore.recordActivation(activationTime)
        serviceProvider.storageService.preferences.set("SENSOR_ENDING_AT", activationTime.time + wearDuration * 60_000L)
    }

    /** Starts the sensor service in the foreground (MobileManagerService). */
    fun startMobileForegroundService() {
        context.startForegroundService(
            Intent("com.renlalio.trident.action.START_FOREGROUND").setClassName(context, MOBILE_MANAGER_SERVICE)
        )
    }

    /** Services are built anew on their next use. */
    fun reset() {
        serviceDirectoryOf = null
    }

    private var serviceDirectoryOf: ServiceDirectory? = null

    /** The services of the running Application. */
    fun getServiceDirectory(): ServiceDirectory = serviceDirectoryOf?.takeIf { it.application === context }
        ?: ServiceDirectory(TridentMainApplication.instance).also { serviceDirectoryOf = it }

    fun services() = getServiceDirectory()

    val serviceProvider get() = getServiceDirectory()

    /** The labeling server's address: the config table's LabelingUrl, else the product's server. */
    fun getLabelingConfig(): String =
        AppConfig.retrieveConfigurationForKey("LabelingUrl") as? String ?: LabelingServerApi.LABELING_SERVER_URL

    fun unitConverter() = GlucoseFormat()

    private const val MOBILE_MANAGER_SERVICE = "com.renlalio.trident.app.services.mobileService.MobileManagerService"
}
