package com.renlalio.trident.app.services

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.renlalio.trident.app.TridentMainApplication

/** The app's key-value storage; gson turns stored objects to and from JSON. */
class StorageService(application: TridentMainApplication, val gson: Gson) {

    val preferences: SharedPreferences =
        application.getSharedPreferences(application.packageName + "_preferences", Context.MODE_PRIVATE)
}
