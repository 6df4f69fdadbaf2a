package com.renlalio.trident.app.glucose

/** Where the sensor is in its life. */
enum class SensorLifeState {
    WARMUP,
    ACTIVE,
    ENDED,
}
