package com.renlalio.trident.app.services

import android.content.Context
import com.google.gson.Gson
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.frameworks.storage.preference.Preferences

/** The app's key-value storage; gson turns stored objects to and from JSON. */
class StorageService(application: TridentMainApplication, val gson: Gson) {

    val preferences = Preferences(
        application.getSharedPreferences(application.packageName + "_preferences", Context.MODE_PRIVATE), gson
    )
}
