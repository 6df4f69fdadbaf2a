package com.renlalio.trident.app.frameworks.ui.activities

/** Told when the app opens, closes, or moves between foreground and background. */
interface AbbottActivityLifecycleListener {
    fun onAppClosed()
    fun onAppGotoBackground()
    fun onAppGotoForeground()
    fun onAppOpened()
}
