/*
 * An event-bus event that carries a status code; toString gives, for example,
 * "NumeraServerResponseEvent, status 200".
 */
package com.renlalio.trident.app.services.numera.events

import com.renlalio.trident.app.frameworks.eventbus.Event

class NumeraServerResponseEvent(val status: Int) : Event() {
    override fun toString(): String =
        String.format("%s, status %d", NumeraServerResponseEvent::class.java.simpleName, status)
}
