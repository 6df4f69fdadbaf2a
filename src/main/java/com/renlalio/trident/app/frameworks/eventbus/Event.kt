package com.renlalio.trident.app.frameworks.eventbus

/** Base of the app's events on the event bus. */
open class Event
