package com.renlalio.trident.app.account.session

import org.joda.time.LocalDate

/** The signed-in account as the account service reports it at sign-in. */
class AccountLoginInfo {
    var userToken: String? = null
    var accountId: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var guardianFirstName: String? = null
    var guardianLastName: String? = null
    var userName: String? = null
    var dateOfBirth: LocalDate? = null
    var email: String? = null
    var timezone: String? = null
    /** JSON of DomainData. */
    var domainData: String? = null
    var culture: String? = null
    var minorRule: Int? = null
    var consentInfo: ConsentInfo? = null
}

/** The account's profile as kept in the config table. */
class AccountProfile {
    var accountId: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var guardianFirstName: String? = null
    var guardianLastName: String? = null
    var userName: String? = null
    var dateOfBirth: LocalDate? = null
    var email: String? = null
    var country: String? = null
    var timezone: String? = null
    var culture: String? = null
}

/** When the account consented (0: not) to research (RWE) and to HIPAA. */
data class ConsentInfo(val rweConsent: Long?, val hipaaConsent: Long?)

/** The consents still to ask for; null where one does not apply. */
data class ConsentStatus(val rwe: Boolean?, val hipaa: Boolean?)

/** The account's domain, parsed from the login info's domainData JSON. */
class DomainData(json: String?) {
    val domainId: String? = json?.let { runCatching { org.json.JSONObject(it).optString("domainId", null) }.getOrNull() }
}
