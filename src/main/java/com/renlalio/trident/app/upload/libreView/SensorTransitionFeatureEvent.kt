package com.renlalio.trident.app.upload.libreView

/** The sensor transition feature's state changed (0: off). */
class SensorTransitionFeatureEvent(val state: Int)
