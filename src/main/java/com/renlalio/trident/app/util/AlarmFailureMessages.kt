package com.renlalio.trident.app.util

import android.content.Context
import com.renlalio.trident.app.core.alarms.model.AlarmConditionFailure
import com.renlalio.trident.app.frameworks.utils.Logger
import com.freestylelibre3.app.us.R

object AlarmFailureMessages {
    /**
     * Builds the alarms-unavailable message followed by a bulleted list of possible causes.
     */
    fun buildUnavailableMessage(context: Context): String {
        // Produces the headline, then three "- " bullets, one per line, with no trailing newline.
        return StringBuilder().apply {
            append(context.getString(R.string.alarms_unavailable_msg2))
            append('\n')
            append(CHAR_MINUS_SIGN).append(context.getString(R.string.channel_notifications_disabled))
            append('\n')
            append(CHAR_MINUS_SIGN).append(context.getString(R.string.lockScreenNotificationDisabled))
            append('\n')
            append(CHAR_MINUS_SIGN).append(context.getString(R.string.alarms_unavailable_popup_notifications_disabled))
        }.toString()
    }

    /**
     * True when [currentAuFailedList] is larger than [lastAuFailedList]
     * or holds a failure that [lastAuFailedList] lacks.
     */
    fun hasNewFailures(
        lastAuFailedList: List<AlarmConditionFailure>,
        currentAuFailedList: List<AlarmConditionFailure>
    ): Boolean = when {
        // A longer current list always counts. Otherwise a failure missing from the last list
        // counts. Last [A, B] with current [A] gives false, last [A] with current [C] gives true,
        // and two empty lists give false.
        lastAuFailedList.size < currentAuFailedList.size -> true
        else -> currentAuFailedList.minus(lastAuFailedList).count() > 0
    }

    fun logFailureItems(
        logger: Logger,
        tag: String,
        lastAuFailedList: List<AlarmConditionFailure>,
        currentAuFailedList: List<AlarmConditionFailure>
    ) {
        lastAuFailedList.forEachIndexed { index, failure ->
            val item = "item_$index: ${failure.javaClass.simpleName}"
        }
        currentAuFailedList.forEachIndexed { index, failure ->
            val item = "item_$index: ${failure.javaClass.simpleName}"
        }
    }

    /**
     * Bullet prefix. The trailing space separates it from the text.
     */
    private const val CHAR_MINUS_SIGN = "- "
}
