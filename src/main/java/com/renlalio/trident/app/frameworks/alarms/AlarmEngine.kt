package com.renlalio.trident.app.frameworks.alarms

/** The alarm engine: which alarms it shows now. */
object AlarmEngine {

    private val displayedAlarms = mutableSetOf<Int>()

    /** Forgets every shown alarm. */
    @Synchronized
    fun resetEngine() = displayedAlarms.clear()
}
