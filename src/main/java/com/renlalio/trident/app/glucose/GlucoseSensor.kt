package com.renlalio.trident.app.glucose

/** The sensor that a SensorState is about. */
class GlucoseSensor
