/*
 * Passes each request on unchanged and, when the shared flag is set, reads the TLS version and
 * cipher suite from the response handshake. The flag and tag live in the companion, so
 * constructing any instance overwrites them for every instance. setLoggingEnabled can change the
 * flag afterwards.
 */
package com.renlalio.trident.app.network

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class SslHandshakeInterceptor(tag: String, loggingEnabled: Boolean) : Interceptor {

    init {
        TAG = tag
        isLoggingEnabled = loggingEnabled
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val response: Response = chain.proceed(request)

        if (isLoggingEnabled) {
            logTlsDetails(response)
        }

        return response
    }

    private fun logTlsDetails(response: Response?) {
        if (response != null) {
            val handshake = response.handshake
            // The handshake is null on connections without TLS, so nothing is read then.
            if (handshake != null) {
                val tlsVersion = handshake.tlsVersion
                val cipherSuite = handshake.cipherSuite
                // The summary is built but not written anywhere
                val tlsInfo = "TLS: $tlsVersion, CipherSuite: $cipherSuite"
            }
        }
    }

    companion object {

        private var isLoggingEnabled = false

        private var TAG = ""
        fun setLoggingEnabled(isEnabled: Boolean) {
            isLoggingEnabled = isEnabled
        }
    }
}
