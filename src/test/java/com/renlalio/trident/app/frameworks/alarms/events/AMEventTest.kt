/*
 * Checks that alarm-manager events keep their fields when stored as Serializable in a Bundle and
 * sent through a Parcel. The other event types must expose the values they were built with.
 */
package com.renlalio.trident.app.frameworks.alarms.events

import android.os.Bundle
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AMEventTest {

    @Test
    fun eventsCarryTheirValuesAcrossABundle() {
        // Writing and re-reading a Parcel makes the Bundle really serialise its contents. The
        // class loader is set before get so that the event class can be resolved when the Bundle
        // is unparcelled.
        val parcel = Parcel.obtain()
        Bundle().apply { putSerializable("Event", AMSensorEndingEvent(720)) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        @Suppress("DEPRECATION")
        val event = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = javaClass.classLoader }.get("Event") as AMSensorEndingEvent
        assertEquals(720, event.remainingMinutes)
        assertEquals("AMSensorEndingEvent 720", event.toString())

        // A new ended event has no early-end value, and setEndedReason stores the reason it is
        // given.
        val ended = AMSensorEndedEvent("0M000ABC12")
        assertEquals("0M000ABC12", ended.serialNumber)
        assertNull(ended.endedEarly)
        ended.setEndedReason(5)
        assertEquals(5, ended.endedReason)
        assertEquals(8, AMSensorWarmingUpEvent(8).remainingMinutes)
        assertEquals(20160, AMSensorWearDurationUpdateEvent(20160).remainingWearDuration)
    }
}
