package com.renlalio.trident.app.frameworks.alarms.events;

import java.util.List;

import scp.Loader;

/**
 * Publish this event to reset the alarm configuration.
 */
public class AMAlarmReset extends AMEvent {

	static {
		// The static block runs once, on first use of the class, before any instance exists.
		System.loadLibrary("scp");
		Loader.l(-949256562);
	}

	public AMAlarmReset() {
		super();
	}

	/**
	 * The constructor leaves this null; publishers assign the list after construction.
	 */
	public List<Integer> clearedAlarms;

}
