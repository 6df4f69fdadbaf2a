/*
 * Wraps the Braze SDK's static calls for one context. configure fills the given builder and passes
 * it to Braze.configure, and shutdown and restart switch the SDK off and on.
 */
package com.renlalio.trident.app.services.analytics

import android.content.Context
import com.braze.Braze
import com.braze.configuration.BrazeConfig

/** The app's messaging SDK (Braze): configured with the app's keys, shut down and restarted to apply them. */
class BrazeClient(private val context: Context) {

    /** sessionTimeout is in minutes. */
    fun configure(
        senderId: String,
        apiKey: String?,
        endpoint: String?,
        settings: BrazeConfig.Builder,
        sessionTimeout: Int,
        pushRegistrationEnabled: Boolean,
        handlePushDeepLinks: Boolean,
        locationCollectionEnabled: Boolean,
    ) {
        // Null key or endpoint leaves the builder's existing value in place rather than clearing
        // it.
        apiKey?.let { settings.setApiKey(it) }
        endpoint?.let { settings.setCustomEndpoint(it) }
        // Braze takes the timeout in seconds, so 30 minutes becomes 1800.
        Braze.configure(
            context,
            settings.setSessionTimeout(sessionTimeout * 60)
                .setFirebaseCloudMessagingSenderIdKey(senderId)
                .setIsFirebaseCloudMessagingRegistrationEnabled(pushRegistrationEnabled)
                .setHandlePushDeepLinksAutomatically(handlePushDeepLinks)
                .setIsLocationCollectionEnabled(locationCollectionEnabled)
                .build(),
        )
    }

    /**
     * Disables the SDK until restart calls enableSdk.
     */
    fun shutdown() = Braze.disableSdk(context)

    fun restart() = Braze.enableSdk(context)
}
