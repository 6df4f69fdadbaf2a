package com.renlalio.trident.app.ui.banner.model

/** What keeps a reading from the banner: nothing, a zero reading, Bluetooth off or a lost signal. */
enum class GlucoseLevelState { None, ZeroReading, BleOff, SignalLoss }
