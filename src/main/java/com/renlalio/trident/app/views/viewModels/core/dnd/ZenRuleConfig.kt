package com.renlalio.trident.app.views.viewModels.core.dnd

import com.renlalio.trident.app.TridentMainApplication
import com.freestylelibre3.app.us.R

/** The app's own Do Not Disturb rule. */
object ZenRuleConfig {
    fun ruleName(): String = TridentMainApplication.appContext().getString(R.string.dndRuleName)
}
