package com.renlalio.trident.app.ui.widget.mpchart.datadecorators

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The frame over the chart in which a note's balloon is shown. */
class NoteBalloonFrame(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
