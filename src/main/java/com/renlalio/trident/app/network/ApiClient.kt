/*
 * Builds Retrofit service proxies over a lazily created OkHttp client that is limited to TLS
 * 1.2/1.3 and a fixed cipher list, with lenient Gson as the converter. Each create call builds a
 * fresh Retrofit but reuses the client and Gson of its ApiClient instance. The companion holds the
 * logging flag and the interceptors, so all ApiClient instances share them. createApiService and
 * createDebugService switch TLS logging off before building, while createRawService does not.
 */
package com.renlalio.trident.app.network

import com.google.gson.Gson
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient
{
    // Built once per ApiClient on first access. With a single ConnectionSpec and no cleartext
    // spec, OkHttp refuses plain http URLs on this client.
    val okHttpClient: OkHttpClient by lazy {
        val cipherSuites = listOf(
            CipherSuite.TLS_AES_128_GCM_SHA256,
            CipherSuite.TLS_AES_256_GCM_SHA384,
            CipherSuite.TLS_CHACHA20_POLY1305_SHA256,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256,
            CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384
        )
        val tlsVersions = listOf(
            TlsVersion.TLS_1_2,
            TlsVersion.TLS_1_3
        )

        // Starting from MODERN_TLS and then setting both lists replaces its versions and suites,
        // so a server offering only other suites or older TLS versions fails the handshake.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(*tlsVersions.toTypedArray())
            .cipherSuites(*cipherSuites.toTypedArray())
            .build()

        // Interceptors run in the order they were added, so the handshake interceptor wraps the
        // logging one. Each phase may take one minute, but the whole call is cut off at three.
        OkHttpClient.Builder()
            .connectionSpecs(listOf(spec))
            .addInterceptor(sslHandshakeInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(1, TimeUnit.MINUTES) // Max duration for establishing the connection
            .readTimeout(1, TimeUnit.MINUTES) // Max duration to wait after sending a request to receive the response
            .writeTimeout(1, TimeUnit.MINUTES) // Max time to send a request body
            .callTimeout(3, TimeUnit.MINUTES) // Total end-to-end timeout for the entire call
            .build()
    }

    // Lenient mode lets Gson accept JSON that strict parsing rejects, such as unquoted names.
    val gson: Gson by lazy {
        Gson().newBuilder()
            .setLenient()
            .create();
    }

    fun <T> createApiService( apiUrl: String, apiClass: Class<T>): T {
        // Retrofit rejects a base URL whose path lacks a trailing slash, so a base ending in
        // /api/v1 becomes /api/v1/ first.
        val baseUrl = Companion.normalizeBaseUrl(apiUrl)
        Companion.resetLogging()
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        return retrofit.create(apiClass)
    }

    fun <T> createDebugService(apiUrl: String, apiClass: Class<T>): T
    {
        Companion.resetLogging()
        return com.renlalio.trident.app.debug.DebugApiProvider.getInstance().builder()
            .withGson(gson).createService(apiUrl, apiClass)
    }
    // The URL is used as given and logging is not reset, so the caller must supply the trailing
    // slash or Retrofit throws.
    fun <T> createRawService( apiUrl: String, apiClass: Class<T>): T {
        val retrofit = Retrofit.Builder()
            .baseUrl(apiUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        return retrofit.create(apiClass)
    }

    companion object {

        private var isLoggingEnabled = false

        const val HEADER_NAME_X_API_KEY = "x-api-key"
        const val HEADER_NAME_CONTENT_TYPE = "Content-Type"
        const val HEADER_VALUE_APPLICATION_JSON = "application/json"

        const val HEADER_VALUE_X_TOKEN = "x-newyu-token"

        const val HEADER_NAME_ACCEPT_LANGUAGE = "Accept-Language"
        const val HEADER_NAME_PLATFORM = "Platform"
        const val HEADER_NAME_VERSION = "Version"
        const val HEADER_NAME_ADC_PLATFORM = "Abbott-ADC-App-Platform"

        private const val FORWARD_SLASH_CHAR = '/'


        fun normalizeBaseUrl(apiUrl: String) =
                when {
                    !apiUrl.endsWith(FORWARD_SLASH_CHAR) -> "${apiUrl}/"
                    else -> apiUrl
                }

        fun getFileLogger() = fileLogger

        fun isLoggingEnabled() = isLoggingEnabled

        /**
         * Clears the flag and copies it into SslHandshakeInterceptor's shared flag, which stops
         * TLS details being read for every client.
         */
        fun resetLogging()
        {
            setLoggingEnabled(false)
            SslHandshakeInterceptor.setLoggingEnabled(isLoggingEnabled())
        }


        fun setLoggingEnabled(enabled: Boolean) {
            isLoggingEnabled = enabled
        }
        private val TAG = Companion::class.java.name
        /**
         * Created with the flag's value at companion initialisation, which is false. The
         * interceptor's init then writes that value into its own shared flag.
         */
        private val sslHandshakeInterceptor = SslHandshakeInterceptor( TAG,isLoggingEnabled)

        // Messages are discarded; nothing is written out
        private val fileLogger: HttpLoggingInterceptor.Logger = HttpLoggingInterceptor.Logger { _ ->
        }

        private val loggingInterceptor: HttpLoggingInterceptor by lazy {
            HttpLoggingInterceptor(getFileLogger())
                .apply {
                    level = HttpLoggingInterceptor.Level.BODY
                }
        }
    }
}
