package com.renlalio.trident.app.services.mobileService

import com.renlalio.trident.app.frameworks.mobileservices.ServiceAdaptor

/** Hands out the app's one sensor stack adaptor. */
object ServiceAdaptorInitializer {
    fun initialize(): ServiceAdaptor = ServiceAdaptor.getInstance()
}
