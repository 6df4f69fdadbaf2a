package com.renlalio.trident.app.services.labeling

/** Fetches labeling (agreements, manuals, configuration) from the labeling server. */
interface LabelingService {

    /** The Braze allow-list configuration (JSON); throws IOException when it can't be had. */
    suspend fun getBrazeWhiteList(): String?
}
