/*
 * Fetches labeling files over LabelingServerApi and caches agreements under the app's files
 * directory. Each agreement's cache file is named by type and version, and comparing the fetched
 * version with the user's accepted one (from LabelingUtil) sets the updated flag.
 */
package com.renlalio.trident.app.services.labeling

import com.renlalio.trident.app.TridentMainApplication
import java.io.File
import java.io.IOException

/** The labeling service on the distribution server's API; labelingConfig is the server's address. */
class DistributionServerLabelingService(
    val application: TridentMainApplication,
    val api: LabelingServerApi,
    val labelingConfig: String,
) : LabelingService {

    override suspend fun getBrazeWhiteList(): String? {
        val response = api.getLabeling("${LabelingServerApi.ANDROID_LABELING}/braze_config.json")
        // Any non-2xx answer becomes an IOException carrying the HTTP code.
        if (!response.isSuccessful) throw IOException("labeling server answered ${response.code()}")
        // An empty body gives null rather than an error.
        return response.body()?.string()
    }

    override suspend fun getLatestAgreementAndCacheIt(languageTag: String, type: String): LabelingService.AgreementInfo {
        // The version is fetched first because it names the cache file, so every call makes at
        // least this one request.
        val version = api.getAgreementVersion("${LabelingServerApi.AGREEMENT}/$type/version")
        val file = agreementFile(type, version)
        // Downloads only when that version is not cached. The file name holds type and version but
        // not language, so a copy cached in one language is reused for another.
        if (!file.exists()) {
            val response = api.getAgreement("${LabelingServerApi.AGREEMENT}/$type/$languageTag.html")
            if (!response.isSuccessful) throw IOException("labeling server answered ${response.code()}")
            file.parentFile!!.mkdirs()
            // Streams the body straight to disk; both streams close even if the copy fails.
            response.body()!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        // If the server has version 2.0 and the user accepted 1.0, updated is true.
        return LabelingService.AgreementInfo(version, file.path, version != acceptedVersion(type))
    }

    override suspend fun getCachedAgreementPath(type: String, version: String): String? =
        agreementFile(type, version).takeIf { it.exists() }?.path

    private fun agreementFile(type: String, version: String) =
        File(application.filesDir, "${LabelingServerApi.AGREEMENT}/${type}_$version.html")

    /**
     * Any type not listed falls through to the HIPAA agreement's accepted version.
     */
    private fun acceptedVersion(type: String) = when (type) {
        LabelingServerApi.AGREEMENT_TYPE_TOU -> LabelingUtil.getAgreementTouVersion()
        LabelingServerApi.AGREEMENT_TYPE_PN -> LabelingUtil.getAgreementPnVersion()
        LabelingServerApi.AGREEMENT_TYPE_PHONE_WARNINGS -> LabelingUtil.getAgreementPhoneWarningsVersion()
        else -> LabelingUtil.getAgreementHipaaVersion()
    }
}
