/*
 * Manages the Do Not Disturb rule identified by the name from ZenRuleConfig.ruleName().
 * createZenRule deletes every existing rule with that name, registers a new one that lets alarms
 * and media through under priority filtering, and switches it on at once. removeZenRule deletes
 * every rule with that name. Rules are matched by name only, so any rule sharing that name is
 * removed.
 */
package com.renlalio.trident.app.services

import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.service.notification.Condition
import android.service.notification.ZenPolicy
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.views.viewModels.core.dnd.ZenRuleConfig

object DndManager {

    /**
     * Resolved once, when the object is first used. removeZenRule uses this instance, while
     * createZenRule fetches its own from the app context.
     */
    private val notificationManager: NotificationManager = Bootstrapper.provideNotificationManager()

    /**
     * This method is used to create the Libre3 ZenRule and add the rule to the system.
     */
    fun createZenRule() {
        val app = TridentMainApplication.appContext()
        val componentName = ComponentName(app, TridentMainActivity::class.java)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The millisecond timestamp makes each rule's condition URI unique, so the state set below
        // applies to this rule alone.
        val conditionId = Uri.parse("condition://dnd.example/dnd_rule_${System.currentTimeMillis()}")
        val existingRules = nm.automaticZenRules
        // Deleting earlier rules with the same name first means repeated calls do not leave
        // duplicate rules behind.
        for ((ruleId, rule) in existingRules) {
            if (rule.name == ZenRuleConfig.ruleName()) {
                nm.removeAutomaticZenRule(ruleId)
            }
        }

        val zenPolicy = ZenPolicy.Builder()
            .allowAlarms(true)
            .allowMedia(true)
            .showFullScreenIntent(true)
            .showLights(true)
            .showPeeking(true)
            .showStatusBarIcons(true)
            .showBadges(true)
            .showInAmbientDisplay(true)
            .showInNotificationList(true)
            .build()
        val newId = nm.addAutomaticZenRule(
            AutomaticZenRule(
                /* name = */ ZenRuleConfig.ruleName(),
                /* owner = */ componentName,
                /* configurationActivity = */ componentName,
                /* conditionId = */ conditionId,
                /* policy = */ zenPolicy,
                /* interruptionFilter = */NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                /* enabled = */ true
            )
        )
        // The rule is activated only when the system returns an id. Setting its condition to
        // STATE_TRUE turns Do Not Disturb on now rather than waiting for the condition.
        if (newId != null) {
            nm.setAutomaticZenRuleState(newId, Condition(conditionId, "Libre3 Active", Condition.STATE_TRUE))
            nm.getAutomaticZenRule(newId)
        }

    }

    /**
     * Remove the Libre3 ZenRule.
     */
    fun removeZenRule() {

        // Without notification policy access, the method returns quietly and leaves every rule in
        // place.
        if (!MediaSoundManager.hasNotificationPolicyAccess(notificationManager)) {
            return
        }
        val existingRules = notificationManager.automaticZenRules
        for ((ruleId, rule) in existingRules) {
            if (rule.name == ZenRuleConfig.ruleName()) {
                notificationManager.removeAutomaticZenRule(ruleId)
            }
        }
    }
}
