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
     * or shares at least one failure with it.
     */
    fun hasNewFailures(
        lastAuFailedList: List<AlarmConditionFailure>,
        currentAuFailedList: List<AlarmConditionFailure>
    ): Boolean = when {
        // A longer current list always counts. Otherwise any overlap counts. Last [A, B] with
        // current [A] gives 0 < 1, which is true. Last [A] with current [C] gives false, and two
        // empty lists give false.
        lastAuFailedList.size < currentAuFailedList.size -> true
        else -> currentAuFailedList.minus(lastAuFailedList).count() < currentAuFailedList.size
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
