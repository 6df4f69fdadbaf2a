package com.renlalio.trident.app.services.sound

import com.renlalio.trident.app.TridentMainApplication

/** Plays the app's sounds. */
class TridentSoundController(val application: TridentMainApplication) {
    companion object {
        /** How long an alarm tone plays before it is stopped. */
        const val MILLI_SECONDS_DELAY_BEFORE_STOPPING_ALARM_SOUND = 30_000L
        /** How long a sensor notice tone plays. */
        const val MILLI_SECONDS_DELAY_BEFORE_STOPPING_SOUND = 10_000L
    }
}
