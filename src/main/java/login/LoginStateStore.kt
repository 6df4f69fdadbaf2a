package login

import com.renlalio.trident.app.startup.Bootstrapper

/** Whether the user logged out, kept in the app's preferences. */
object LoginStateStore {
    fun setLoggedOut(loggedOut: Boolean) = Bootstrapper.sharedPreferences().edit().putBoolean("LOGGED_OUT", loggedOut).apply()
}
