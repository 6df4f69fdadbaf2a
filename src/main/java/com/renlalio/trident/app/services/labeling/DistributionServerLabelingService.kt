package com.renlalio.trident.app.services.labeling

import com.renlalio.trident.app.TridentMainApplication

/** The labeling service on the distribution server's API; labelingConfig is the server's address. */
class DistributionServerLabelingService(
    val application: TridentMainApplication,
    val api: LabelingServerApi,
    val labelingConfig: String,
) : LabelingService
