package com.renlalio.trident.app.frameworks.alarms.events;

import java.io.Serializable;

/** Base of the alarm engine's events on the event bus. */
public class AMEvent implements Serializable {
}
