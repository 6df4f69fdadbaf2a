package chart

import com.renlalio.trident.app.startup.Bootstrapper

/** The target range (mg/dL) the charts shade, kept in the app's preferences. */
object ChartRangeSettings {
    fun setLow(value: Int) = Bootstrapper.sharedPreferences().edit().putInt("CHART_RANGE_LOW", value).apply()
    fun setHigh(value: Int) = Bootstrapper.sharedPreferences().edit().putInt("CHART_RANGE_HIGH", value).apply()
}
