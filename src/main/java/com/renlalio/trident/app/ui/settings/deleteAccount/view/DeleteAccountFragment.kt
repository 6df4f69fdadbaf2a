/*
 * Asks the user to confirm account deletion. Yes navigates along the confirm action, while No and
 * the toolbar back icon both return through onBackPressed. The binding is created in onCreateView
 * and wired in onViewCreated.
 */
package com.renlalio.trident.app.ui.settings.deleteAccount.view

import databinding.FragmentDeleteAccountBinding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.widgets.AppToolbar.ToolbarListener
import com.freestylelibre3.app.us.R
import com.renlalio.trident.app.util.navigateWithDirections

class DeleteAccountFragment : AbbottBaseFragment(), ToolbarListener {
    private lateinit var binding: FragmentDeleteAccountBinding

    private fun initializeUi() {
        // Passing this fragment as the listener is what routes back-icon clicks to
        // onNavigationClick.
        binding.toolbar.toolbarLayout.setupToolbar(this,
            stringId = R.string.delete_account_title,
            imageId = R.drawable.ic_arrow_back_white_24dp)

        binding.btnDeleteAccountYes.setOnClickListener {
            onDeleteConfirmClick(it)
        }

        binding.btnDeleteAccountNo.setOnClickListener {
            onDeleteCancelClick(it)
        }
    }

    private fun onDeleteConfirmClick(view: View){
        // Confirmation only moves to the next destination; this screen performs no deletion
        // itself.
        navController.navigateWithDirections(DeleteAccountFragmentDirections.actionDeleteAccountConfirm())
    }

    private fun onDeleteCancelClick(view: View){
        // Declining behaves exactly like the toolbar back icon.
        onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentDeleteAccountBinding.inflate(inflater, container, false)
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
