package com.renlalio.trident.app.services.sound

import com.renlalio.trident.app.TridentMainApplication

/** Plays the app's sounds. */
class TridentSoundController(val application: TridentMainApplication)
