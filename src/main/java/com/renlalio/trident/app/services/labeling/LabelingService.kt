package com.renlalio.trident.app.services.labeling

/** Fetches labeling (agreements, manuals, configuration) from the labeling server. */
interface LabelingService {

    /** The Braze allow-list configuration (JSON); throws IOException when it can't be had. */
    suspend fun getBrazeWhiteList(): String?

    /** Fetches the latest version of an agreement (type: terms_of_use, privacy_notice...) into the cache. */
    suspend fun getLatestAgreementAndCacheIt(languageTag: String, type: String): AgreementInfo

    /** The cached file of that agreement version, or null when it is not cached. */
    suspend fun getCachedAgreementPath(type: String, version: String): String?

    /** updated: the version differs from the one the user accepted. */
    class AgreementInfo(val version: String, val path: String, val updated: Boolean)
}
