/*
 * Handles the password step of account deletion. The Delete button stays disabled until the
 * password field has text. A click hides the keyboard and passes the password to a
 * DeleteAccountViewModel shared across the accountScreenFragment navigation graph. The fragment
 * then reacts to the view model's events: Loading shows progress, and ShowError shows a message
 * dialog. ShowDeleteConfirmation runs a full local logout and data wipe on the IO dispatcher, then
 * shows a non-cancelable dialog whose OK button sends the user back to the account screen.
 */
package com.renlalio.trident.app.ui.settings.deleteAccount.view

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import cache.CacheManager
import chart.ChartRangeSettings
import com.renlalio.trident.app.R
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.sensor.PatchBootstrapManager
import com.renlalio.trident.app.database.ext.openRealm
import com.renlalio.trident.app.database.ext.transaction
import com.renlalio.trident.app.database.managers.LocalDatabaseManager
import com.renlalio.trident.app.entities.AlarmConfigEntity
import com.renlalio.trident.app.entities.AlarmDetailEntity
import com.renlalio.trident.app.entities.AppEventEntity
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NoteElementEntity
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.entities.SensorEventEntity
import com.renlalio.trident.app.entities.SequenceEntity
import com.renlalio.trident.app.entities.UploadQueueRecordEntity
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.Event
import com.renlalio.trident.app.ui.libreview.data.LibreViewBrazeSettings
import com.renlalio.trident.app.ui.settings.data.SettingsDataStore
import com.renlalio.trident.app.ui.settings.deleteAccount.viewModel.DeleteAccountViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.abbott.AbbottDialogFragment
import com.renlalio.trident.app.upload.LibreViewManager
import com.renlalio.trident.app.upload.libreView.SensorTransitionFeatureEvent
import com.renlalio.trident.app.util.AppConfigUtils
import com.renlalio.trident.app.util.NavigationUtils
import databinding.DeleteAccountPasswordBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import login.LoginStateStore
import toast.SessionToast

class DeleteAccountPasswordFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    private lateinit var binding: DeleteAccountPasswordBinding

    /**
     * Scoped to the accountScreenFragment nav graph rather than to this fragment, so the view
     * model and its pending events outlive this fragment's view and are shared with other
     * destinations in that graph.
     */
    private val deleteAccountViewModel: DeleteAccountViewModel by navGraphViewModels(R.id.accountScreenFragment)

    /**
     * Kept as a field so one Observer instance is registered; it only unwraps the Event and hands
     * it to handleViewState.
     */
    private val deleteAccountEventObserver = Observer<Event<DeleteAccountViewModel.State>> {
        handleViewState(it)
    }

    /**
     * Runs after the framework restores view state, so the hint is set again from the string
     * resource after every restore.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        applyPasswordHint()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
        // Bound to viewLifecycleOwner, so events are delivered only while this view exists and
        // observation stops when it is destroyed; it is registered after initializeUi so the
        // button and watcher are already set up.
        deleteAccountViewModel.events.observe(viewLifecycleOwner, deleteAccountEventObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DeleteAccountPasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    //Initialize toolbar and password watcher
    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setupToolbar(
            this,
            R.string.str_account_mgt,
            R.drawable.ic_arrow_back_white_24dp
        )

        //Disable Delete Account Button
        binding.btnDeleteAccount.isEnabled = false

        // The button starts disabled and only the password watcher enables it, so a click always
        // comes with a non-empty field.
        binding.btnDeleteAccount.setOnClickListener { onDeleteAccountClick(it) }

        // Watch for password input changes
        setupPasswordWatcher()
    }

    /**
     * Takes the state out of the Event wrapper via getContent and switches on its type; the when
     * has no else branch, so any other state is ignored.
     */
    private fun handleViewState(eventWrapper: Event<DeleteAccountViewModel.State>) {
        val state = eventWrapper.getContent()
        when (state) {
            is DeleteAccountViewModel.State.Loading -> {
                binding.progressBar.show()
            }

            is DeleteAccountViewModel.State.ShowDeleteConfirmation -> {
                // Runs in lifecycleScope, so it is cancelled if the fragment is destroyed.
                // performLogout does disk and database work on Dispatchers.IO. The progress bar
                // and dialog updates after withContext run back on the main dispatcher.
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        performLogout()
                    }
                    binding.progressBar.hide()
                    // The tag lookup keeps a second confirmation dialog from being stacked if the
                    // same state arrives again, for example after the view is recreated.
                    if (childFragmentManager.findFragmentByTag("DeleteUserDialogFragment") == null) {
                        val dialog = DeleteUserDialogFragment()
                        dialog.show(childFragmentManager, "DeleteUserDialogFragment")
                    }

                }
            }

            is DeleteAccountViewModel.State.ShowError -> {
                binding.progressBar.hide()
                if (childFragmentManager.findFragmentByTag("AbbottDialogFragment") == null) {
                    val abbotDialogFragment = AbbottDialogFragment()
                    val bundle = Bundle().apply {
                        putString("DialogMessage", state.message)
                        putBoolean("isPositiveBtn", true)
                        // The title is added only for codes other than 10. With code 10 the dialog
                        // shows just the message and the positive button; with any other code,
                        // such as 5, it also shows the failed-to-update title.
                        if (state.code != 10) {
                            putInt("DialogTitle", R.string.dialog_title_failed_to_update)
                        }
                    }
                    abbotDialogFragment.arguments = bundle
                    abbotDialogFragment.show(childFragmentManager, "AbbottDialogFragment")
                }
            }

        }

    }

    /**
     * Declared as a nested (not inner) class, so the fragment manager can recreate it on its own
     * without an instance of the outer fragment.
     */
    class DeleteUserDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The fragment's own flag decides whether Back dismisses the dialog.
            isCancelable = false
            return AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.str_delete_dialog_msg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.str_ok)) { dialog, _ ->
                    dialog.dismiss()
                    // popUpTo accountScreenFragment with inclusive true removes the existing
                    // account screen entry and everything above it, including this password
                    // screen, before a fresh account screen is pushed.
                    val navOptions = NavOptions.Builder().setPopUpTo(R.id.accountScreenFragment, true).build()
                    NavigationUtils.navigate(findNavController(), R.id.accountScreenFragment, null, navOptions)
                }.create().apply {
                    // Styling is applied to the created AlertDialog before it is returned to the
                    // DialogFragment.
                    AppConfigUtils.applyDialogStyle(this)
                }
        }
    }

    /**
     * Called from handleViewState on a Dispatchers.IO thread. It resets boot, LibreView and
     * session state, then terminates the sensor before its stored records are wiped. It stops the
     * session only after the database is cleared, and clears caches and preferences last. Chart
     * and target defaults are restored at the end.
     */
    private fun performLogout() {
        tridentMainViewModel.wasLoggedOut()

        // Reset boot flow
        resetBootstrapState()

        // Reset LibreView state machine
        LibreViewManager.libreViewStateMachine.resetStateMachine()

        // Clear the user session
        Bootstrapper.userSession.setCurrentUser(null)
        Bootstrapper.userSession.clearSession()

        LibreViewBrazeSettings.reset()

        // The sensor is terminated before deleteAllLocalData removes the SensorEntity and
        // SensorEventEntity records below.
        Bootstrapper.sensorManager.terminateSensor()

        // Deleting Users Data
        deleteAllLocalData()

        Bootstrapper.userSession.stopSession()

        // Clear caches
        CacheManager.clearCache()

        preserveDebugPreferences()

        val analytics = TridentMainApplication.getAnalytics()
        // The Braze id is read after LibreViewBrazeSettings.reset() above, so analytics gets
        // whatever id that reset leaves; if getAnalytics returns null, the call is skipped.
        analytics?.setUserId(LibreViewBrazeSettings.getBrazeId())

        // This method runs on a background thread, so the toast is posted to the main thread.
        requireActivity().runOnUiThread { SessionToast(requireContext()).show() }

        // Only a non-null target from AppConfigUtils is converted and stored; for example, a value
        // of 100 is saved as 100.0. A null target leaves SettingsDataStore untouched.
        var target: Float?
        AppConfigUtils.getTargetValue()?.let {
            target = it.toFloat()
            SettingsDataStore.setTargetValue(target!!)
        }

        // The event is sent under the simple class name as its key, with 0 as its argument.
        EventBus.sendEvent(
            SensorTransitionFeatureEvent::class.java.simpleName,
            SensorTransitionFeatureEvent(0)
        )

        // The chart range is reset to fixed values of 70 low and 180 high, whatever the user had
        // set before.
        ChartRangeSettings.setLow(70)
        ChartRangeSettings.setHigh(180)
    }

    /**
     * Wipes eleven Realm entity classes. Each deletion opens its own Realm instance, deletes every
     * row of one class inside the transaction helper, and closes that instance, so each openRealm
     * call is paired with a close.
     */
    private fun deleteAllLocalData() {
        var isAppEventDelete = false
        val realm = openRealm()
        transaction(realm) {
            val results = it.where(AppEventEntity::class.java)
            isAppEventDelete = results.findAll().deleteAllFromRealm()
        }
        realm.close()

        var isSequenceDelete = false
        val realm2 = openRealm()
        transaction(realm2) {
            val results = it.where(SequenceEntity::class.java)
            isSequenceDelete = results.findAll().deleteAllFromRealm()
        }
        realm2.close()

        var isNotesDelete = false
        val realm3 = openRealm()
        transaction(realm3) {
            val results = it.where(NotesEntity::class.java)
            isNotesDelete = results.findAll().deleteAllFromRealm()
        }
        realm3.close()

        var isNoteElementDelete = false
        val realm4 = openRealm()
        transaction(realm4) {
            val results = it.where(NoteElementEntity::class.java)
            isNoteElementDelete = results.findAll().deleteAllFromRealm()
        }
        realm4.close()

        var isSensorDelete = false
        val realm5 = openRealm()
        transaction(realm5) {
            val results = it.where(SensorEntity::class.java)
            isSensorDelete = results.findAll().deleteAllFromRealm()
        }
        realm5.close()

        var isSensorEventDelete = false
        val realm6 = openRealm()
        transaction(realm6) {
            val results = it.where(SensorEventEntity::class.java)
            isSensorEventDelete = results.findAll().deleteAllFromRealm()
        }
        realm6.close()

        var isUploadQueueRecordDelete = false
        val realm7 = openRealm()
        transaction(realm7) {
            val results = it.where(UploadQueueRecordEntity::class.java)
            isUploadQueueRecordDelete = results.findAll().deleteAllFromRealm()
        }
        realm7.close()

        var isReminderDelete = false
        val realm8 = openRealm()
        transaction(realm8) {
            val results = it.where(ReminderEntity::class.java)
            isReminderDelete = results.findAll().deleteAllFromRealm()
        }
        realm8.close()

        var isAlarmConfigDelete = false
        val realm9 = openRealm()
        transaction(realm9) {
            val results = it.where(AlarmConfigEntity::class.java)
            isAlarmConfigDelete = results.findAll().deleteAllFromRealm()
        }
        realm9.close()

        var isAlarmDetailDelete = false
        val realm10 = openRealm()
        transaction(realm10) {
            val results = it.where(AlarmDetailEntity::class.java)
            isAlarmDetailDelete = results.findAll().deleteAllFromRealm()
        }
        realm10.close()

        // LocalDatabaseManager and the app configuration are cleared after alarm details are
        // deleted and before glucose readings are deleted, in the order written here.
        LocalDatabaseManager.deleteAll()

        //Clear app configuration
        AppConfig.clearAllConfiguration()

        var isGlucoseReadingDelete = false
        val realm11 = openRealm()
        transaction(realm11) {
            val results = it.where(GlucoseReadingEntity::class.java)
            isGlucoseReadingDelete = results.findAll().deleteAllFromRealm()
        }
        realm11.close()

    }


    /**
     * Adds nothing beyond the base toolbar action handling.
     */
    override fun onActionClick() {
        super.onActionClick()
    }

    /**
     * The back-arrow icon set up in initializeUi leads here and behaves like the system Back
     * action.
     */
    override fun onNavigationClick() {
        onBackPressed()
    }

    private fun onDeleteAccountClick(view: View) {
        // The password is read before the keyboard is hidden; the result of deleteAccount comes
        // back through the events observer, not as a return value.
        val password = binding.edtDeleteAccountPassword.text.toString()

        // Hide keyboard
        hideKeyboard()

        deleteAccountViewModel.deleteAccount(password)
    }

    private fun setupPasswordWatcher() {
        binding.edtDeleteAccountPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Reads the field's current text rather than the callback argument. Any non-empty
                // text enables the button, so a password of two spaces still enables it, and
                // clearing the field disables it again.
                binding.btnDeleteAccount.isEnabled = binding.edtDeleteAccountPassword.text.toString().isNotEmpty()
            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
    }

    private fun applyPasswordHint() {
        // The hint is set on the layout from a string resource, not from the layout file.
        binding.accountPasswordEntryLayout.hint = getString(R.string.password_title)
    }

    /**
     * Resets the boot-up state so the engine can restart from scratch.
     */
    fun resetBootstrapState() {
        // The logged-out flag is set to false here, before the Bootstrapper and alarm engine are
        // reset.
        LoginStateStore.setLoggedOut(false)
        Bootstrapper.reset()
        Bootstrapper.alarmEngine.resetEngine()
        // The patch manager's initialized flag is cleared together with the Bootstrapper reset.
        PatchBootstrapManager.isInitialized = false
    }

    private fun clearBootstrapPreferences() {
        // Clears every key in Bootstrapper's shared preferences; apply() writes to disk
        // asynchronously. Its only caller is preserveDebugPreferences.
        Bootstrapper.sharedPreferences().edit().clear().apply()
    }

    /**
     * Preserves debug preferences while all other preferences are cleared.
     */
    private fun preserveDebugPreferences() {
        // Load current values before clearing
        val labelingServerOption = AppConfigUtils.PreferencesProvider().preferences.getString("PREFKEY_DEBUG_DRAWER_LABELING_SERVER_OPTION", null) ?: "DEFAULT"
        // Values come from the PreferencesProvider's preferences, defaulting to "DEFAULT" and true
        // when absent. Bootstrapper's preferences are then cleared, and the saved values are
        // written back to the provider. The mock-server flag is written under both its own key and
        // PREFS_MOCK_NETWORK_ENABLED.
        val mockServerOption = AppConfigUtils.PreferencesProvider().preferences.getBoolean("PREFKEY_DEBUG_DRAWER_MOCK_SERVER_OPTION_SELECTED", true)

        // These three flags default to false when absent, so a missing key is restored as an
        // explicit false.
        val udoLogStatus = AppConfigUtils.PreferencesProvider().preferences.getBoolean("PREFKEY_UDO_LOG_STATUS", false)
        val timeCheck = AppConfigUtils.PreferencesProvider().preferences.getBoolean("PREFKEY_DEBUG_DRAWER_TIME_CHECK", false)
        val timeCheckSuppress = AppConfigUtils.PreferencesProvider().preferences.getBoolean("PREFKEY_DEBUG_DRAWER_TIME_CHECK_SUPPRESS", false)

        // Clear all preferences
        clearBootstrapPreferences()

        // Restore the values
        AppConfigUtils.PreferencesProvider().preferences.edit()
            .putString("PREFKEY_DEBUG_DRAWER_LABELING_SERVER_OPTION", labelingServerOption)
            .putBoolean("PREFS_MOCK_NETWORK_ENABLED", mockServerOption)
            .putBoolean("PREFKEY_DEBUG_DRAWER_MOCK_SERVER_OPTION_SELECTED", mockServerOption)
            .putBoolean("PREFKEY_UDO_LOG_STATUS", udoLogStatus)
            .putBoolean("PREFKEY_DEBUG_DRAWER_TIME_CHECK", timeCheck)
            .putBoolean("PREFKEY_DEBUG_DRAWER_TIME_CHECK_SUPPRESS", timeCheckSuppress)
            .apply()
    }
}
