/*
 * A LinearLayoutManager that catches an IndexOutOfBoundsException thrown during layout, so the app
 * does not crash.
 */
package com.renlalio.trident.app.ui.libreview.adapter

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CountryLinearLayoutManager : LinearLayoutManager {
    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(
        context,
        orientation,
        reverseLayout
    )

    /**
     * This constructor is used when the manager is named in layout XML, which supplies its
     * attributes.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * When the exception is caught, that layout pass stops partway, and the children stay as they
     * were until the next layout.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // The exception is swallowed.
        }
    }
}
