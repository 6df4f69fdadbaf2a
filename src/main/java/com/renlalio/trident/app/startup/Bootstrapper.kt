package com.renlalio.trident.app.startup

import android.content.Context
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.state.CorePreferences
import com.renlalio.trident.app.database.TridentDatabase
import com.renlalio.trident.app.glucose.GlucoseFormat

/** Builds and holds the app's services; each is made on first use from the running Application. */
object Bootstrapper {

    private val context: Context get() = TridentMainApplication.instance

    val database: TridentDatabase by lazy { TridentDatabase(context) }

    val corePreferences: CorePreferences by lazy {
        CorePreferences(context.getSharedPreferences("CorePreferences", Context.MODE_PRIVATE))
    }

    fun configStore() = AppConfig

    fun unitConverter() = GlucoseFormat()
}
