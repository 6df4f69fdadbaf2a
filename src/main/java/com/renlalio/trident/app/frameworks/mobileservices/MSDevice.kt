package com.renlalio.trident.app.frameworks.mobileservices

import java.util.Date

/** A connected sensor; address is its id. */
class MSDevice(val deviceType: Int, val address: String, val serialNumber: String, val activationTime: Date, val wearDuration: Int)
