/*
 * Retrofit interface for GET calls to the labeling server. Configuration and asset-list JSON are
 * turned into typed objects. Agreements, manuals and labeling each have two calls: one returns a
 * version as a String, and one streams the document as a raw response. The companion object holds
 * the base URL and the path and file-name pieces that callers use to build the per-call URLs.
 */
package com.renlalio.trident.app.services.labeling

import com.renlalio.trident.app.core.appConfig.AssetListConfig
import com.renlalio.trident.app.core.appConfig.SystemConfiguration
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

interface LabelingServerApi {

    @GET
    suspend fun getConfigJson(@Url configPath:String): SystemConfiguration

    /**
     * The assetListPath value goes into the relative path and is URL-encoded, because encoded is
     * left false.
     */
    @GET("{assetListPath}")
    suspend fun getAssetListJson(@Path("assetListPath") assetListPath: String): AssetListConfig

    /* AGREEMENTS */
    @GET
    suspend fun getAgreementVersion(@Url url: String): String

    @GET
    @Streaming
    suspend fun getAgreement(@Url url: String): Response<ResponseBody>

    /* MANUALS */
    @GET
    suspend fun getManualVersion(@Url url: String): String

    @GET
    @Streaming
    suspend fun getManual(@Url url: String): Response<ResponseBody>

    /* LABELING */
    @GET
    suspend fun getLabelingVersion(@Url url: String): String

    @GET
    @Streaming
    suspend fun getLabeling(@Url url: String): Response<ResponseBody>



    /**
     * Constants used to build the base URL and the request paths and file names for the calls
     * above.
     */
    companion object{
        const val LABELING_SERVER_URL = "https://labels.example"
        const val ANDROID_LABELING = "Android/Labeling"
        const val ANDROID_MANUAL = "Android/Manual"

        const val AGREEMENT = "Agreement"
        const val USER_GUIDE = "USER_GUIDE"

        /** Labeling file names. */
        const val LABELING_TYPE_QSG = "quick_start_guide"
        const val LABELING_TYPE_QRG = "quick_reference_guide"
        const val LABELING_TYPE_PRODUCT_INSERT = "product_insert"
        const val LABELING_TYPE_SAFETY_INFORMATION = "safety_information"

        const val FSLIBRELINK_ANDROID = "FSLibre3_Android"
        const val FSLIBRELINK = "FSLibre3_"

        /** Agreement file names. */
        const val AGREEMENT_TYPE_HIPAA = "hipaa"
        const val AGREEMENT_TYPE_PN = "privacy_notice"
        const val AGREEMENT_TYPE_PHONE_WARNINGS = "phone_warnings"
        const val AGREEMENT_TYPE_TOU = "terms_of_use"



    }
}
