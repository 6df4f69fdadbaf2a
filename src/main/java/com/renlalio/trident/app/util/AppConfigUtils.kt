package com.renlalio.trident.app.util

import android.content.Context
import android.content.SharedPreferences
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.freestylelibre3.app.us.R
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.widgets.abbott.AbbottTextView

/** Helpers that depend on the device and the app's look. */
object AppConfigUtils {

    /** The messaging SDK's key and address: the config table's AppMessagingApiKey and AppMessagingEndpoint. */
    fun getAppMessagingApiKey(context: Context): String? = AppConfig.retrieveConfigurationForKey("AppMessagingApiKey") as? String

    fun getAppMessagingEndpoint(context: Context): String? = AppConfig.retrieveConfigurationForKey("AppMessagingEndpoint") as? String

    /** The user's country: the config table's CountryCode. */
    val countryCode: String?
        get() = AppConfig.retrieveConfigurationForKey("CountryCode") as? String

    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** The user's glucose target (mg/dL) in the config table (TargetValue), if set. */
    fun getTargetValue(): Double? = (AppConfig.retrieveConfigurationForKey("TargetValue") as? String)?.toDoubleOrNull()

    /** The app's preferences. */
    class PreferencesProvider {
        val preferences: SharedPreferences get() = Bootstrapper.sharedPreferences()
    }

    /** Where crash reports go: the config table's SentryDsn. */
    fun sentryDsn(): String? = AppConfig.retrieveConfigurationForKey("SentryDsn") as? String

    fun isLargeScreen(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

    /** A dialog title with the icon (none for 0) before the text. */
    fun buildDialogTitle(context: Context, title: String, iconId: Int): View =
        AbbottTextView(context).apply {
            text = title
            textSize = 20f
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, 0)
            setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0)
        }

    /** The dialog's buttons take the app's colour once it shows. */
    fun applyDialogStyle(dialog: AlertDialog) {
        dialog.setOnShowListener {
            val color = ContextCompat.getColor(dialog.context, R.color.colorPrimary)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(color)
        }
    }
}
