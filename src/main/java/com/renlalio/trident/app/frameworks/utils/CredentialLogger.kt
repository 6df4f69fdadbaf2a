/*
 * Adapts the TransitionLogger interface to the app's Logger under one fixed prefix: debug and info
 * messages are dropped, while errors and warnings are forwarded.
 */
package com.renlalio.trident.app.frameworks.utils

import transition.TransitionLogger

object CredentialLogger : TransitionLogger {

    const val LOGGING_PREFIX = "[Acme Transition]"

    override fun debug(message: String) {}
    override fun info(message: String) {}
    override fun error(message: String) = Logger.error(LOGGING_PREFIX, message)
    fun warn(message: String) = Logger.warn(LOGGING_PREFIX, message)
    fun error(exception: Exception) = Logger.error(
        LOGGING_PREFIX,
        exception.localizedMessage,
        exception
    )
}
