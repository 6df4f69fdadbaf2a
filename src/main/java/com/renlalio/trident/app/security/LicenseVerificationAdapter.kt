/*
 * Declares the suspending license check contract and the response type a verification callback
 * receives.
 */
package com.renlalio.trident.app.security

interface LicenseVerificationAdapter {

    suspend fun checkLicense(): Boolean

    data class CodeProtectResponse(
        private val status: Int,
        private val result: Int,
        private val message: String,
    ) {
        /**
         * Any status other than -1 counts as success; it is computed once at construction.
         */
        val isSuccess: Boolean = status != -1
        /**
         * Only a result of exactly 0 counts as verified, separately from isSuccess.
         */
        val isVerified: Boolean = result == 0
    }

    interface OnVerificationCallback {
        fun onResult(cpResponse: CodeProtectResponse)
    }
}
