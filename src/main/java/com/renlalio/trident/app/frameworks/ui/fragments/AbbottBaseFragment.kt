package com.renlalio.trident.app.frameworks.ui.fragments

import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.renlalio.trident.app.activities.TridentMainViewModel

/** Base of the app's screens: navigation, back, keyboard and the main screen's view model. */
open class AbbottBaseFragment : Fragment() {

    val navController get() = findNavController()

    val tridentMainViewModel: TridentMainViewModel by activityViewModels()

    fun onBackPressed() = requireActivity().onBackPressedDispatcher.onBackPressed()

    fun hideKeyboard() {
        view?.let { requireContext().getSystemService(InputMethodManager::class.java)!!.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /** The toolbar's action icon does nothing unless a screen says so. */
    open fun onActionClick() {}
}
