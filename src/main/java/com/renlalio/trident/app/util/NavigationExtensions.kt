package com.renlalio.trident.app.util

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDirections

/** Opens the destination (or action) with the given id, handing it the arguments. */
fun NavController.navigateToDestination(destinationId: Int, arguments: Bundle? = null) =
    navigate(destinationId, arguments)

fun NavController.navigateWithDirections(directions: NavDirections) = navigate(directions)

/** Navigates by the action id only when the current destination has that action. */
fun NavController.navigateSafely(actionId: Int, arguments: Bundle) {
    if (currentDestination?.getAction(actionId) != null) navigate(actionId, arguments)
}
