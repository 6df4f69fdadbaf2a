/*
 * Loads the cp_lc native library on construction, and checkLicense passes a fixed string to the
 * native cpLicenseCheck and returns its Boolean. postNativeResponse wraps a status, result and
 * message into a CodeProtectResponse for the callback given at construction.
 */
package com.renlalio.trident.app.security

class LicenseVerifier(
  private val onVerificationCallback: LicenseVerificationAdapter.OnVerificationCallback,
) : LicenseVerificationAdapter {

    init {
        // This runs on every construction and throws UnsatisfiedLinkError if the library cannot be
        // loaded.
        System.loadLibrary("cp_lc")
}

    // Invoked by name from the native license check library; do not rename or remove.
    private fun postNativeResponse(status: Int, result: Int, msg: String) = onVerificationCallback
        .onResult(
            LicenseVerificationAdapter.CodeProtectResponse(
                status,
                result,
                msg,
            ),
        )

    /**
     * Nothing here suspends, so the native call runs on the caller's thread.
     */
    override suspend fun checkLicense() = cpLicenseCheck("MIIBIjANBgkqhkiG9w0EXHEMAMQGGD5OCEZUAiKVCHTY5I0+2krVEAcEpToABvPqLRLHRRI/9AfP/DuMDjcsOaNRgt8TZVV9sRguvyq8DSVsK7rzuwM4GszAONtj4HZWpFFVHPOvOPdvelUceVKfgaOE6PTsgw9FXQ5j/Oy+QaxL0p+wPdqYB+VIJxemhAD9gGUufk2vaeiGvF1VKT3LFaOyMmr9w/Wh7uml/xdxfUf8QZEcRuZWQhT8L9y+ovmCjycVBtQqNFFsovyjNmYAzllytmFJa56Hq8dETNYZpgHxr0KFJKHVwwiLqhOeemx5ddZM/Pc5iix+i3pSB3fI3icfsSygd+Y0hNG6AFHD5t2CpdjDz+mJTRMGRFPQTiAKgaXKUENF")

    private external fun cpLicenseCheck(key: String): Boolean
}
