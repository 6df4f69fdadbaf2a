package com.renlalio.trident.app.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

/** The screens' toolbar: a title and a navigation (back) icon. */
class AppToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {

    /** Told when the toolbar's icons are tapped. */
    interface ToolbarListener {
        fun onNavigationClick()
        fun onActionClick()
    }

    fun setupToolbar(listener: ToolbarListener, stringId: Int, imageId: Int) {
        title = context.getString(stringId)
        setNavigationIcon(imageId)
        setNavigationOnClickListener { listener.onNavigationClick() }
    }
}
