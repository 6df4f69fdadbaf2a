/*
 * Covers the stored labeling versions and the HTTP interface that fetches agreement and manual
 * files. Versions are written through LabelingUtil and read back; the last write wins, and any
 * version never set reads as null. The interface is built by ApiClient against a local TLS stub,
 * and the paths it is given are relative to the stub's base URL.
 */
package com.renlalio.trident.app.services.labeling

import com.renlalio.trident.app.network.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LocalServer

@RunWith(RobolectricTestRunner::class)
class LabelingTest {

    @Test
    fun versionsAreSavedAndReadBack() {
        // No terms-of-use version has been stored yet, so the getter returns null rather than a
        // default.
        assertNull(LabelingUtil.getAgreementTouVersion())
        LabelingUtil.setAgreementTouVersion("3.0")
        LabelingUtil.setAgreementTouVersion("3.1")
        LabelingUtil.setManualVersion("7")
        assertEquals("3.1", LabelingUtil.getAgreementTouVersion())
        assertEquals("7", LabelingUtil.getManualVersion())
        // Setting the terms-of-use and manual versions leaves the PN version unset.
        assertNull(LabelingUtil.getAgreementPnVersion())
    }

    @Test
    fun labelingServerApiFetchesVersionsAndFilesOverTls() = runBlocking {
        LocalServer(https = true).use { server ->
            server.files["/Agreement/terms_of_use/version"] = "3.1"
            server.files["/Agreement/terms_of_use/en.html"] = "<h1>Terms of use</h1>"
            val api = ApiClient().createApiService(server.url("/"), LabelingServerApi::class.java)

            assertEquals("3.1", api.getAgreementVersion("Agreement/terms_of_use/version"))
            val file = api.getAgreement("Agreement/terms_of_use/en.html")
            assertEquals("<h1>Terms of use</h1>", file.body()!!.string())
            // The handshake on the raw response shows that the connection to the stub negotiated
            // TLS 1.3.
            assertEquals("TLS_1_3", file.raw().handshake!!.tlsVersion.name)
            // A path the stub doesn't serve comes back as a 404 response rather than an exception.
            assertEquals(404, api.getManual("Android/Manual/missing").code())
        }
    }
}
