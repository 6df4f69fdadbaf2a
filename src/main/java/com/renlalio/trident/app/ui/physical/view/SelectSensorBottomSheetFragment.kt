/*
 * Shows a bottom sheet with two sensor choices and a close control. Each choice dismisses the
 * sheet, then navigates to the same destination id; the second choice also sends a bundle with a
 * boolean flag set to true. The close control only dismisses. onCreateDialog builds the dialog
 * with the style from getTheme. On large screens, onStart expands the sheet once it is shown. The
 * binding is set in onCreateView, and onViewCreated relies on it when wiring the three listeners.
 */
package com.renlalio.trident.app.ui.physical.view

import databinding.FragmentSelectSensorBottomSheetBinding

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renlalio.trident.app.util.AppConfigUtils
import com.renlalio.trident.app.util.navigateToDestination
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import androidx.navigation.fragment.findNavController

class SelectSensorBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Resolved lazily on the first click, when the fragment is attached to a navigation host,
     * rather than at construction, when no controller is reachable.
     */
    private val navController by lazy {
        findNavController()
    }

    /**
     * Assigned in onCreateView; any access before that throws an uninitialized-property exception.
     */
    private lateinit var binding: FragmentSelectSensorBottomSheetBinding

    /**
     * Dismiss the bottom sheet and open the next screen for the Freestyle sensor
     *
     * @param view
     */
    private fun onFreestyleSensorClick(view: View) {
        // The sheet is dismissed before navigating, so it doesn't remain over the next screen.
        dismiss()
        navController.navigateToDestination(
            2131362095
        )
    }

    /**
     * on Close button click close the bottom sheet dialog
     *
     * @param view
     */
    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onFreestyleSelectSensorClick(view: View) {
        dismiss()
        // Apart from this bundle, this method behaves exactly like onFreestyleSensorClick and goes
        // to the same destination id.
        val bundle = Bundle()
        bundle.putBoolean("IS_TWO_PIECE_APPLICATOR_TUTORIAL", true)
        navController.navigateToDestination(
            2131362095,
            bundle
        )
    }

    override fun getTheme(): Int {
        return 2132017453
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passing theme, which resolves to getTheme, gives the dialog the sheet's style.
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSelectSensorBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Only large screens get this adjustment; other screens keep the default bottom-sheet
        // behaviour.
        if (AppConfigUtils.isLargeScreen(requireContext())) {
            // If the dialog isn't a BottomSheetDialog or the Material sheet container isn't found,
            // the let block is skipped and nothing changes.
            val bottomSheet = (dialog as? BottomSheetDialog)?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // Half the display height in pixels, e.g. a 2400 px tall display gives a peek
                // height of 1200 px.
                behavior.peekHeight = resources.displayMetrics.heightPixels / 2
                // WRAP_CONTENT makes the sheet as tall as its content, and requestLayout applies
                // the new height.
                it.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                it.requestLayout()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only when the dialog and its window exist; otherwise the null-safe chain skips
        // setting the animation style.
        dialog?.window?.attributes?.windowAnimations = 2132017452

        binding.freestyleSensor.setOnClickListener {
            onFreestyleSensorClick(it)
        }

        binding.closeSelectSensorBottomDialog.setOnClickListener {
            onCloseClick(it)
        }

        binding.freestyleSelectSensor.setOnClickListener {
            onFreestyleSelectSensorClick(it)
        }

    }

}
