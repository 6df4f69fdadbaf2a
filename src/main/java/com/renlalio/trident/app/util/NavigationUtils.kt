/*
 * These are thin pass-throughs, so NavController's own rules and exceptions apply unchanged.
 */
package com.renlalio.trident.app.util

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavOptions

/** Navigates by destination or action id. */
object NavigationUtils {
    /**
     * When navOptions is null, the action's own options apply.
     */
    fun navigate(navController: NavController, id: Int, args: Bundle? = null, navOptions: NavOptions? = null) =
        navController.navigate(id, args, navOptions)

    /**
     * Returns false when no entry with that id is on the back stack.
     */
    fun popUpTo(navController: NavController, id: Int, inclusive: Boolean) = navController.popBackStack(id, inclusive)
}
