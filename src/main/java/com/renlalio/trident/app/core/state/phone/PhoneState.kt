package com.renlalio.trident.app.core.state.phone

/** The phone's services the app needs, and whether each is on. */
class PhoneState(private val services: Map<PhoneService, PhoneServiceState>) {

    enum class PhoneService { BLE }

    enum class PhoneServiceState { ENABLE, DISABLE }

    fun getPhoneServiceState(service: PhoneService) = services[service] ?: PhoneServiceState.DISABLE
}
