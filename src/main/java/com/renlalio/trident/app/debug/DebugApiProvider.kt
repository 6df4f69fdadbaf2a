package com.renlalio.trident.app.debug

import com.google.gson.Gson
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds API services for debugging: plain Retrofit services on any address, with no TLS limits. */
class DebugApiProvider private constructor() {

    class Builder {
        private var gson = Gson()

        fun withGson(gson: Gson) = apply { this.gson = gson }

        fun <T> createService(apiUrl: String, apiClass: Class<T>): T = Retrofit.Builder()
            .baseUrl(apiUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(apiClass)
    }

    fun builder() = Builder()

    companion object {
        private val instance = DebugApiProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
