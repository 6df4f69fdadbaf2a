/*
 * Helpers that drive a NavController, mostly by building NavOptions that pop the back stack up to
 * and including R.id.nav_graph and passing them to NavigationUtils.navigate with a destination or
 * action id. Several of them first put a string destination id into a Bundle under a key specific
 * to each target graph. navigateToGlobalHome uses tryNavigate to choose between popping back to a
 * home entry already on the back stack and navigating to home afresh. navigateToAction first
 * checks that the current destination declares the action, so no navigation is attempted from a
 * destination that lacks it.
 */
package com.renlalio.trident.app.util

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import com.renlalio.trident.app.TridentMainApplication
import com.freestylelibre3.app.us.R

object NavigationHelper {

    /**
     * Read when the object is first used, so that first use depends on
     * TridentMainApplication.instance already being available.
     */
    private val appPackageName: String = TridentMainApplication.instance.applicationContext.packageName

    val TAG: String = NavigationHelper::class.java.name

    /**
     * Does not navigate: it returns true when getBackStackEntry finds an entry for id on the back
     * stack and false when that lookup throws, with any Exception treated as absent.
     */
    fun tryNavigate(navController: NavController, id: Int): Boolean {
        return try {
            navController.getBackStackEntry(id)
            true
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * The inclusive popUpTo on nav_graph removes nav_graph itself and everything above it, so the
     * new graph starts on a cleared back stack; the destinationId string travels under the key
     * accountGraphDestination.
     */
    fun navigateToLibreViewAccountGraph(navController: NavController, destinationId: String) {
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true)
            .build()
        val bundle = Bundle().apply {
            this.putString("accountGraphDestination", destinationId)
        }
        NavigationUtils.navigate(navController, R.id.action_Global_To_LibreViewAccountGraph, bundle, navOptions)
    }
    fun navigateToAgreementsGraph(navController: NavController, destinationId: String) {
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true)
            .build()
        val bundle = Bundle().apply {
            this.putString("agreementsGraphDestination", destinationId)
        }
        NavigationUtils.navigate(navController, R.id.action_Global_To_AgreementsGraph, bundle, navOptions)
    }

    /**
     * Same clearing options as the graph helpers, but with no argument bundle; destinationId may
     * be any destination or action id.
     */
    fun navigateToDestination(navController: NavController, destinationId: Int) {
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true)
            .build()
        NavigationUtils.navigate(navController, destinationId, null, navOptions)
    }

    fun navigateToHomeFragment(navController: NavController) {
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true)
            .build()
        NavigationUtils.navigate(navController, R.id.homeFragment, null, navOptions)
    }
    fun navigateToNavGraph(navController: NavController) {
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true)
            .build()
        NavigationUtils.navigate(navController, R.id.nav_graph, null, navOptions)
    }

    fun navigateToSensorActivation(navController: NavController, destinationId: String) {
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true)
            .build()
        val bundle = Bundle().apply {
            this.putString("sensorActivationDestination", destinationId)
        }
        NavigationUtils.navigate(navController, R.id.action_global_sensor_activation, bundle, navOptions)
    }

    fun navigateToTutorialAppTour(navController: NavController, destinationId: String) {
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true)
            .build()
        val bundle = Bundle().apply {
            this.putString("tutorialAppTourGraphDestination", destinationId)
        }
        NavigationUtils.navigate(navController, R.id.tutorial_apptour_graph, bundle, navOptions)
    }

    fun navigateToUnitOfMeasurement(navController: NavController) {
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.nav_graph, true)
            .build()
        NavigationUtils.navigate(navController, R.id.action_Global_To_UnitOfMeasurement, null, navOptions)
    }

    /**
     * Only navOptions[0] is used, and a null element passes null options. With no options, an
     * existing home entry is popped back to and kept (inclusive false), which avoids stacking a
     * second home; otherwise the global home action runs with NavigationUtils defaults.
     */
    fun navigateToGlobalHome(navController: NavController, vararg navOptions: NavOptions?) {
        if (navOptions.isNotEmpty()) {
            NavigationUtils.navigate(navController, R.id.action_global_homeFragment, null, navOptions[0])
        } else {
            if (tryNavigate(navController, R.id.homeFragment)) {
                NavigationUtils.popUpTo(navController, R.id.homeFragment, false)
            } else {
                NavigationUtils.navigate(navController, R.id.action_global_homeFragment)
            }
        }
    }

    fun navigateToSensorActivationWithOptions(
        navController: NavController,
        bundle: Bundle? = null,
        vararg navOptions: NavOptions?
    ) {
        // As in navigateToGlobalHome, only navOptions[0] is used.
        if (navOptions.isNotEmpty())
            NavigationUtils.navigate(navController, R.id.action_global_sensor_activation, bundle, navOptions[0])
        else
            NavigationUtils.navigate(navController, R.id.action_global_sensor_activation, bundle)
    }

    /**
     * Arguments come only from the bundle parameter. The result is null when the action is absent,
     * otherwise whatever NavigationUtils.navigate returns.
     */
    fun navigateToAction(
        destination: NavDirections,
        navController: NavController,
        bundle: Bundle? = null,
        navOptions: NavOptions? = null
    ) = run {
        // Only navigate when the current destination knows this action
        val action = navController.currentDestination?.getAction(destination.actionId)
        // action is null both when there is no current destination and when it does not declare
        // destination.actionId; in either case nothing happens.
        action?.run {
            NavigationUtils.navigate(navController, destination.actionId, bundle, navOptions)
        }
    }
}
