/*
 * Holds app-wide services as lazily built properties, reached through INSTANCE, which Bootstrapper
 * supplies on first use. Most services share the single ApiClient in networkModule, so whichever
 * service is used first creates it. A single lifecycle listener, registered with the monitor built
 * at construction, forwards app open, close, background and foreground events to every listener in
 * managerList.
 */
package com.renlalio.trident.app.services

import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.configuration.startup.manager.StartUpManager
import com.renlalio.trident.app.frameworks.ui.activities.AbbottActivityLifecycleListener
import com.renlalio.trident.app.frameworks.ui.activities.AbbottActivityLifecycleMonitor
import com.renlalio.trident.app.network.ApiClient
import com.renlalio.trident.app.services.analytics.AnalyticsManager
import com.renlalio.trident.app.services.labeling.DistributionServerLabelingService
import com.renlalio.trident.app.services.labeling.LabelingServerApi
import com.renlalio.trident.app.services.labeling.LabelingService
import com.renlalio.trident.app.services.numera.NumeraWebApi
import com.renlalio.trident.app.services.sound.TridentSoundController
import com.renlalio.trident.app.startup.Bootstrapper

class ServiceDirectory(val application: TridentMainApplication) : ApplicationServices {

    companion object {
        /**
         * The lazy delegate resolves this once and returns the same object on every later access.
         */
        @JvmStatic
        val INSTANCE: ServiceDirectory by lazy { Bootstrapper.getServiceDirectory() }
    }

    val analyticsManager by lazy { AnalyticsManager.instance(application) }

    private val mockedNumeraApi by lazy {
        networkModule.createDebugService("http://localhost/", NumeraWebApi::class.java)
    }

    /**
     * If the configuration or its newYuUrl is null on first use, the !! throws
     * NullPointerException. Because lazy keeps no failed result, the next call tries again.
     */
    private val realNumeraApi by lazy {
        // Assume the calling code will ensure we have successfully called init()
        val newYuUrl = StartUpManager.getConfiguration()?.newYuUrl!!
        networkModule.createApiService(newYuUrl, NumeraWebApi::class.java)
    }

    /**
     * ApiClient.resetLogging() runs on every call, and it runs before realNumeraApi is first built.
     */
    override fun numeraWebApi(): NumeraWebApi {
        ApiClient.resetLogging()
        return realNumeraApi
    }

    /**
     * This is declared after the properties that use it, which works because they are lazy and
     * read it only when they are first built.
     */
    val networkModule: ApiClient by lazy { ApiClient() }

    val soundController: TridentSoundController by lazy { TridentSoundController(application) }

    /**
     * Storage uses the same Gson instance as the network client.
     */
    val storageService: StorageService by lazy { StorageService(application, networkModule.gson) }

    /**
     * Bootstrapper.getLabelingConfig() is called twice, once for the API base and once for the
     * service itself.
     */
    val labelingService: LabelingService by lazy {
        val api =
            networkModule.createApiService(
                Bootstrapper.getLabelingConfig(),
                LabelingServerApi::class.java,
            )
        DistributionServerLabelingService(application, api, Bootstrapper.getLabelingConfig())
    }

    /**
     * Forwarded events reach these listeners in list order.
     */
    private val managerList: MutableList<AbbottActivityLifecycleListener> = mutableListOf()

    /**
     * This listener allows us to be notified of app state events (app changed to background, app
     * changed to foreground, app closed, app opened).
     */
    private val abbottActivityLifecycleListener: AbbottActivityLifecycleListener =
        object : AbbottActivityLifecycleListener {
            // Adding to or removing from managerList inside one of these callbacks would throw
            // ConcurrentModificationException during forEach.
            override fun onAppClosed() {
                managerList.forEach {
                    it.onAppClosed()
                }
            }

            override fun onAppGotoBackground() {
                managerList.forEach {
                    it.onAppGotoBackground()
                }
            }

            override fun onAppGotoForeground() {
                managerList.forEach {
                    it.onAppGotoForeground()
                }
            }

            override fun onAppOpened() {
                managerList.forEach {
                    it.onAppOpened()
                }
            }
        }

    /**
     * Property initializers run in declaration order, so the listener above is already set when
     * the monitor is built. Moving this above it would pass null.
     */
    var abbottActivityLifecycleMonitor: AbbottActivityLifecycleMonitor =
        AbbottActivityLifecycleMonitor.Builder(application).withListener(
            abbottActivityLifecycleListener,
        ).build()
}
