package com.renlalio.trident.app.util

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.freestylelibre3.app.us.R
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.ui.widgets.abbott.AbbottTextView

/** Helpers that depend on the device and the app's look. */
object AppConfigUtils {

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
