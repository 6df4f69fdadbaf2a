/*
 * Runs under Robolectric with native graphics, so the app's Application starts before each test
 * and views draw into real bitmaps. The first test checks the static instance and Sentry's start
 * metrics, then launches the main activity, expects its nav host to open on the welcome screen and
 * writes that screen to a PNG under target. The second drives NavigationHelper on the same host
 * and checks destination, arguments and back stack after each call, so its calls must stay in the
 * order written.
 */
package com.renlalio.trident.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.freestylelibre3.app.us.R
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.util.NavigationHelper
import io.sentry.android.core.performance.AppStartMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: the real Application and the launcher; also the README's start command, which saves the screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun appStartsAndLauncherShowsItsNavHost() {
        val app = ApplicationProvider.getApplicationContext<TridentMainApplication>()
        // The context the runner hands out must be the very object the static instance holds.
        assertTrue(app === TridentMainApplication.instance)
        // com.torvodor.librect.Application.onCreate ran: Sentry's start metrics saw the Application's onCreate
        assertTrue(AppStartMetrics.getInstance().applicationOnCreateTimeSpan.hasStarted())
        // Stopped as well as started, so the span covers a finished onCreate.
        assertTrue(AppStartMetrics.getInstance().applicationOnCreateTimeSpan.hasStopped())

        // use closes the scenario and destroys the activity, even when an assertion fails.
        ActivityScenario.launch(TridentMainActivity::class.java).use { scenario ->
            assertEquals(Lifecycle.State.RESUMED, scenario.state)
            scenario.onActivity { activity ->
                val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
                // This is the graph's start destination, before any navigation.
                assertEquals(R.id.welcomeFragment, host.navController.currentDestination?.id)
                // onActivity runs on the main thread, where the view can be drawn.
                saveScreen(activity.window.decorView.rootView)
            }
        }
    }

    @Test
    fun navigationHelperReachesItsDestinationsAndPopsAsItsOptionsSay() {
        ActivityScenario.launch(TridentMainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val nc = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
                NavigationHelper.navigateToAgreementsGraph(nc, "x")
                assertEquals(R.id.agreementsGraph, nc.currentDestination!!.id)
                // The string passed in arrives as the entry's agreementsGraphDestination argument.
                assertEquals("x", nc.currentBackStackEntry!!.arguments!!.getString("agreementsGraphDestination"))
                // the whole graph is popped first: nothing to go back to
                assertNull(nc.previousBackStackEntry)
                NavigationHelper.navigateToHomeFragment(nc)
                assertEquals(R.id.homeFragment, nc.currentDestination!!.id)
                // Home is likewise reached with nothing under it.
                assertNull(nc.previousBackStackEntry)

                // global home with no options: home on the stack is returned to, else it is pushed
                nc.navigate(R.id.noteListFragment)
                // Home is still under the notes screen here, so this returns to it and pops the
                // notes screen.
                NavigationHelper.navigateToGlobalHome(nc)
                assertEquals(R.id.homeFragment, nc.currentDestination!!.id)
                assertNull(nc.previousBackStackEntry)
                NavigationHelper.navigateToSensorActivationWithOptions(nc, bundleOf("k" to "v"))
                // The bundle's entries become the new entry's arguments.
                assertEquals("v", nc.currentBackStackEntry!!.arguments!!.getString("k"))
                NavigationHelper.navigateToSensorActivation(nc, "y")
                NavigationHelper.navigateToGlobalHome(nc)
                assertEquals(R.id.homeFragment, nc.currentDestination!!.id)
                // The previous entry is sensor_activation, so home was pushed over it rather than
                // returned to.
                assertEquals(R.id.sensor_activation, nc.previousBackStackEntry!!.destination.id)
            }
        }
    }

    private fun saveScreen(view: android.view.View) {
        // coerceAtLeast(1) stops createBitmap from rejecting a width or height of 0 from an unlaid
        // view.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
