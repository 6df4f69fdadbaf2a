/*
 * Checks the alarm failure text and the rule for when a failure list counts as new.
 */
package com.renlalio.trident.app.util

import androidx.test.core.app.ApplicationProvider
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure.LockScreenNotificationsDisabled
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure.NotificationsDisabled
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure.PopupNotificationsDisabled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmFailureMessagesTest {

    @Test
    fun unavailableMessageListsTheCauses() {
        // The message lists all three causes, in this fixed order, each on its own line starting
        // with "- ".
        assertEquals(
            "Alarms are unavailable. Possible causes:\n- Notifications for this app are turned off\n" +
                "- Notifications on the lock screen are turned off\n- Pop-up notifications are turned off",
            AlarmFailureMessages.buildUnavailableMessage(ApplicationProvider.getApplicationContext()),
        )
    }

    @Test
    fun newFailuresAreAMoreOrADifferentList() {
        // A list that gains a failure is new.
        assertTrue(AlarmFailureMessages.hasNewFailures(listOf(NotificationsDisabled), listOf(NotificationsDisabled, PopupNotificationsDisabled)))
        // A list that only loses one is not.
        assertFalse(AlarmFailureMessages.hasNewFailures(listOf(NotificationsDisabled, PopupNotificationsDisabled), listOf(NotificationsDisabled)))
        // A list of the same size with a different failure is new.
        assertTrue(AlarmFailureMessages.hasNewFailures(listOf(NotificationsDisabled), listOf(LockScreenNotificationsDisabled)))
        // Two empty lists are not.
        assertFalse(AlarmFailureMessages.hasNewFailures(emptyList(), emptyList()))
    }
}
