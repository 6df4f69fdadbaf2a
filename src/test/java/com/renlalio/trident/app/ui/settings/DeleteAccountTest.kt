/*
 * Robolectric tests of the account options screen and the delete-account flow. Each test taps real
 * views and checks the nav controller's current destination. Before each test, AccountManager is
 * reset by reflection: its stored preferences are cleared and each field whose name ends in
 * "Cache" is nulled. The delete test starts an HTTPS LocalServer holding one account, points the
 * app at it and signs in through the password validation handler. It then enters a wrong and then
 * the right password, checking the server, the database and the preferences after each. The idle()
 * calls after each click let queued navigation and dialog work run before the assertions.
 */
package com.renlalio.trident.app.ui.settings

import android.content.ContentValues
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.account.session.AccountManager
import com.renlalio.trident.app.auth.validation.PasswordValidationHandler
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.frameworks.storage.preference.Preferences
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.account.session.credentials.CredentialForm
import com.renlalio.trident.app.ui.widgets.abbott.AbbottDialogFragment
import com.freestylelibre3.app.us.R
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.LocalServer

@RunWith(RobolectricTestRunner::class)
class DeleteAccountTest {

    /**
     * Built and resumed anew for each test instance, so each test starts on the app's first
     * screen.
     */
    private val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()

    /** AccountManager as a restarted app has it: its caches and stored answers empty. */
    @Before
    fun restartAccountManager() {
        // declaredFields also returns the object's own INSTANCE field; neither branch matches it,
        // so it is left alone.
        for (field in AccountManager::class.java.declaredFields) {
            field.isAccessible = true
            // commit() writes synchronously, so the cleared preferences are in place before the
            // test body runs.
            if (field.name == "preferences") (field.get(AccountManager) as Preferences).sharedPreferences.edit().clear().commit()
            else if (field.name.endsWith("Cache")) field.set(AccountManager, null)
        }
    }

    private val navHost get() = activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().single()
    private val navController: NavController get() = navHost.navController
    /**
     * The fragment currently shown in the nav host; !! throws when none is primary.
     */
    private val screen: Fragment get() = navHost.childFragmentManager.primaryNavigationFragment!!

    /**
     * Fails with a NullPointerException when the id is not in the view tree.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openAccountScreen(): View {
        // Navigation must run on the UI thread; the idle() that follows lets it finish before the
        // view is read.
        activity.runOnUiThread { navController.navigate(R.id.accountScreenFragment) }
        idle()
        return screen.requireView()
    }

    /**
     * Polls up to 100 times, idling the main looper and sleeping 50 ms between checks, so about 5
     * seconds at most. It never fails by itself; the assertions that follow do.
     */
    private fun waitFor(condition: () -> Boolean) = repeat(100) { if (!condition()) { idle(); Thread.sleep(50) } }

    @Test
    fun accountOptionsShowSignOutOnlyWhenSignedInAndLeadOn() {
        // On a freshly reset AccountManager no one is signed in, so the sign-out entry is hidden.
        assertEquals(View.GONE, openAccountScreen().find<View>(R.id.txtSignOut).visibility)

        // Leaves the account screen so that it is built anew below, with the signed-in state.
        navController.popBackStack()
        // Signs in locally with token "t" and account id "A"; no server request is made.
        AccountManager.onSignIn(com.renlalio.trident.app.account.session.AccountLoginInfo().apply { userToken = "t"; accountId = "A" })
        AccountManager.setUserAcceptedAgreements(true)
        val options = openAccountScreen()
        assertEquals(View.VISIBLE, options.find<View>(R.id.txtSignOut).visibility)
        options.find<View>(R.id.txtSignOut).performClick()
        idle()
        // Tapping sign-out leads to its own screen; popping it returns to the options for the
        // delete check.
        assertEquals(R.id.signOutFragment, navController.currentDestination!!.id)
        navController.popBackStack()
        idle()
        screen.requireView().find<View>(R.id.txtDeleteAccount).performClick()
        idle()
        assertEquals(R.id.deleteAccountFragment, navController.currentDestination!!.id)
    }

    @Test
    fun deleteAccountYesGoesToThePasswordStepAndNoGoesBack() {
        openAccountScreen().find<View>(R.id.txtDeleteAccount).performClick()
        idle()
        screen.requireView().find<Button>(R.id.btnDeleteAccountNo).performClick()
        idle()
        // No returns to the options destination, from which the delete entry can be tapped again.
        assertEquals(R.id.accountOptionsFragment, navController.currentDestination!!.id)
        screen.requireView().find<View>(R.id.txtDeleteAccount).performClick()
        idle()
        screen.requireView().find<Button>(R.id.btnDeleteAccountYes).performClick()
        idle()
        assertEquals(R.id.deleteAccountPasswordFragment, navController.currentDestination!!.id)
    }

    /**
     * use() shuts the server down even when an assertion fails.
     */
    @Test
    fun passwordStepDeletesTheAccountAndWipesTheDevice() = LocalServer(https = true).use { server ->
        server.accounts["ann"] = LocalServer.Account("s3cret", "A-1", "Ann", "Lee", "ann@example.org")
        // Points the app's account service at the local server's root.
        AppConfig.loadConfigRuntime("NewYuUrl", server.url("/"))
        // toList() collects the whole flow, so the sign-in request has finished before the next
        // line runs.
        runBlocking { PasswordValidationHandler(Bootstrapper.getServiceDirectory()).validate(CredentialForm("ann", "s3cret")).toList() }
        // The signed-in user may be stored after the flow completes, so this waits for it.
        waitFor { AccountManager.hasAccountUser() }
        // One upload row and two preferences, to check below which of them deleting the account
        // wipes and which it keeps.
        Bootstrapper.database.writableDatabase.insert("upload_records", null, ContentValues().apply { put("timestamp", 1L); put("glucose", 99.0) })
        Bootstrapper.sharedPreferences().edit().putBoolean("PREFKEY_UDO_LOG_STATUS", true).putString("SOMETHING", "x").commit()

        openAccountScreen().find<View>(R.id.txtDeleteAccount).performClick()
        idle()
        screen.requireView().find<Button>(R.id.btnDeleteAccountYes).performClick()
        idle()
        val step = screen
        val delete = step.requireView().find<Button>(R.id.btnDeleteAccount)
        // The delete button stays disabled until a password is typed; any text, even a wrong one,
        // enables it.
        assertFalse(delete.isEnabled)
        step.requireView().find<EditText>(R.id.edtDeleteAccountPassword).setText("wrong")
        assertTrue(delete.isEnabled)
        delete.performClick()
        // The server answers status 10 with "Wrong password". The dialog appears only after that
        // request returns, so the test waits for it.
        waitFor { step.childFragmentManager.findFragmentByTag("AbbottDialogFragment") != null }
        val error = step.childFragmentManager.findFragmentByTag("AbbottDialogFragment") as AbbottDialogFragment
        assertEquals("Wrong password", error.requireArguments().getString("DialogMessage"))
        // A wrong password leaves the account on the server.
        assertTrue(server.accounts.containsKey("ann"))
        error.dismiss()

        step.requireView().find<EditText>(R.id.edtDeleteAccountPassword).setText("s3cret")
        // The same button reference is still valid because the step fragment has not been
        // replaced.
        delete.performClick()
        waitFor { step.childFragmentManager.findFragmentByTag("DeleteUserDialogFragment") != null }
        // With the right password, the server drops the account and the app signs out.
        assertFalse(server.accounts.containsKey("ann"))
        assertFalse(AccountManager.hasAccountUser())
        // The local data is cleared, and the upload table is now empty.
        Bootstrapper.database.readableDatabase.rawQuery("SELECT COUNT(*) FROM upload_records", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
        assertNull(Bootstrapper.sharedPreferences().getString("SOMETHING", null))
        // The "PREFKEY_UDO_LOG_STATUS" flag survives the wipe, while other keys such as
        // "SOMETHING" are removed.
        assertTrue(Bootstrapper.sharedPreferences().getBoolean("PREFKEY_UDO_LOG_STATUS", false))

        val confirmation = (step.childFragmentManager.findFragmentByTag("DeleteUserDialogFragment") as DialogFragment).dialog as AlertDialog
        assertEquals("Your account has been deleted.", confirmation.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming the dialog returns to the account options.
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(R.id.accountOptionsFragment, navController.currentDestination!!.id)
    }
}
