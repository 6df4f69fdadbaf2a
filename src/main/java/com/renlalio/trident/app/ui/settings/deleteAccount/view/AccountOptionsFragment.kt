/*
 * Builds the account options screen. It sets up the toolbar, shows the sign-out row and its
 * divider only while the account manager reports a signed-in user, and sends the sign-out and
 * delete rows to their navigation actions. The toolbar's back icon comes back through
 * onNavigationClick, because this fragment is registered as the toolbar listener.
 */
package com.renlalio.trident.app.ui.settings.deleteAccount.view

import databinding.FragmentAccountOptionsBinding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.freestylelibre3.app.us.R
import com.renlalio.trident.app.ui.widgets.AppToolbar.ToolbarListener
import com.renlalio.trident.app.util.navigateWithDirections

class AccountOptionsFragment : AbbottBaseFragment(), ToolbarListener {
    /**
     * Assigned in onCreateView before initializeUi reads it from onViewCreated.
     */
    private lateinit var binding: FragmentAccountOptionsBinding

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setupToolbar(this,
            stringId = R.string.account_options_title, imageId = R.drawable.ic_arrow_back_white_24dp)

        // Checked once each time the view is created. A sign-in change while the screen is open
        // isn't reflected until the view is recreated.
        if (isSignedIn()){
            binding.txtSignOut.visibility = View.VISIBLE
            binding.signOutDivider.visibility = View.VISIBLE
        } else {
            // GONE removes the row and its divider from the layout, so no empty space remains.
            binding.txtSignOut.visibility = View.GONE
            binding.signOutDivider.visibility = View.GONE
        }
        // The listener is attached even when the row is GONE, but a GONE view receives no clicks.
        binding.txtSignOut.setOnClickListener {
            onSignOutClick(it)
        }

        binding.txtDeleteAccount.setOnClickListener {
            onDeleteAccountClick(it)
        }
    }

    private fun onSignOutClick(view: View){
        navController.navigateWithDirections(AccountOptionsFragmentDirections.actionToSignOut())
    }

    private fun onDeleteAccountClick(view: View){
        navController.navigateWithDirections(AccountOptionsFragmentDirections.actionToDeleteAccount())
    }

    /**
     * Reads the current state from the account manager held by Bootstrapper on every call, with no
     * caching.
     */
    private fun isSignedIn(): Boolean{
        return Bootstrapper.getAccountManager().isAccountUserSignedIn()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAccountOptionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUi()
    }

    override fun onNavigationClick() {
        onBackPressed()
    }

}
