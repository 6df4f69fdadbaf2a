package com.renlalio.trident.app.services.labeling

import com.renlalio.trident.app.TridentMainApplication
import java.io.IOException

/** The labeling service on the distribution server's API; labelingConfig is the server's address. */
class DistributionServerLabelingService(
    val application: TridentMainApplication,
    val api: LabelingServerApi,
    val labelingConfig: String,
) : LabelingService {

    override suspend fun getBrazeWhiteList(): String? {
        val response = api.getLabeling("${LabelingServerApi.ANDROID_LABELING}/braze_config.json")
        if (!response.isSuccessful) throw IOException("labeling server answered ${response.code()}")
        return response.body()?.string()
    }
}
