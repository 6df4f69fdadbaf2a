package com.renlalio.trident.app.ui.banner.model

import com.renlalio.trident.app.services.AppConfigSettings

/** The reading the banner shows now, shared by the banner's view models. */
object ReadingRepository {

    @Volatile
    private var bannerReading = BannerReadingFactory.create(BannerReading())

    fun getBannerReading() = bannerReading

    fun setBannerReading(reading: BannerReading) {
        bannerReading = reading
    }

    /** Glucose values are not shown (config MaskedMode). */
    fun isMaskedMode() = AppConfigSettings.maskedMode
}

/** Makes banner readings. */
object BannerReadingFactory {
    /** The reading as the banner shows it with no reading yet. */
    fun create(reading: BannerReading) = reading.apply {
        setLevelState(GlucoseLevelState.None)
        setReadingAvailable(false)
    }
}
