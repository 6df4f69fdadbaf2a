/*
 * Each call builds a new LicenseVerifier and returns it as the interface type.
 */
package com.renlalio.trident.app.security

object LicenseVerifierProvider {

    fun createVerifier(
        onVerificationCallback: LicenseVerificationAdapter.OnVerificationCallback,
    ): LicenseVerificationAdapter = LicenseVerifier(onVerificationCallback)
}
