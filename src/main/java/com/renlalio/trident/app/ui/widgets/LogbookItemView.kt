package com.renlalio.trident.app.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.renlalio.trident.app.banner.BannerViewModel

/** A logbook reading: its value in the user's unit and its trend, in the banner's text colour. */
class LogbookItemView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setGlucoseLevelClassification(bannerViewModel: BannerViewModel) {
        text = context.getString(bannerViewModel.trend.getTrendStringRes(), bannerViewModel.getReadingLabel(), bannerViewModel.getUnitLabel().orEmpty())
        setTextColor(ContextCompat.getColor(context, bannerViewModel.bannerTextColor))
    }
}
