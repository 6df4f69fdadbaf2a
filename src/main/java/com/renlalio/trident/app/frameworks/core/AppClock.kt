package com.renlalio.trident.app.frameworks.core

/** The app's clock: wall-clock time. */
object AppClock {

    fun currentTimeMillis(): Long = System.currentTimeMillis()

    fun currentTimeSeconds(): Long = currentTimeMillis() / 1000
}
