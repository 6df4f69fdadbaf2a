/*
 * Checks the license check. The application runs one at start and stores its response, and a
 * verifier from LicenseVerifierProvider reports through its callback as well as through its return
 * value. In this test setup, both report not verified.
 */
package com.renlalio.trident.app.security

import com.renlalio.trident.app.TridentMainApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseCheckTest {

    @Test
    fun theCheckRunsAtStartAndTheRefusingStandInIsNotVerified() {
        // The start-up check finishes asynchronously, so this polls up to 50 times at 100 ms for
        // the stored response.
        repeat(50) { if (TridentMainApplication.licenseResponse == null) Thread.sleep(100) }
        val atStart = TridentMainApplication.licenseResponse
        assertNotNull(atStart)
        assertFalse(atStart!!.isVerified)

        var answer: LicenseVerificationAdapter.CodeProtectResponse? = null
        val verifier = LicenseVerifierProvider.createVerifier(object : LicenseVerificationAdapter.OnVerificationCallback {
            override fun onResult(cpResponse: LicenseVerificationAdapter.CodeProtectResponse) {
                answer = cpResponse
            }
        })
        // The callback must have run by the time checkLicense returns, since answer is read
        // straight after.
        assertFalse(runBlocking { verifier.checkLicense() })
        assertFalse(answer!!.isVerified)
    }
}
