package com.renlalio.trident.app.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

/** The address of a tone among the app's raw resources. */
object ToneResolver {
    fun getToneUri(context: Context, rawId: Int): Uri? =
        Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$rawId")
}
