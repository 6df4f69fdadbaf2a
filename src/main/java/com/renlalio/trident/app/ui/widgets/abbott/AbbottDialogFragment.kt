/*
 * Builds a non-cancelable alert dialog entirely from its argument bundle. The message comes from a
 * string resource id, or from raw text when no id is given, and a custom title with an icon is
 * added when a title id is present. Positive and negative buttons appear only when their flags are
 * set, and each one just dismisses the dialog. The shared style helper runs on the built dialog
 * before it is returned.
 */
package com.renlalio.trident.app.ui.widgets.abbott

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renlalio.trident.app.util.AppConfigUtils

class AbbottDialogFragment : DialogFragment() {


    private fun onPositiveButtonClick(di: DialogInterface, int: Int) {
        di.dismiss()
    }

    private fun onNegativeButtonClick(di: DialogInterface, int: Int) {
        di.dismiss()
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Falls back to an empty message when no text is supplied.
        val stringText = arguments?.getString("DialogMessage") ?: ""
        // Bundle.getInt returns 0 for a missing key. The elvis default therefore applies only when
        // arguments is null, and 0 here means no resource id.
        val applicationMessageId = arguments?.getInt("DialogMessageId") ?: 0
        val titleTextId: Int = arguments?.getInt("DialogTitle") ?: 0
        val titleTextIconId: Int = arguments?.getInt("DialogTitleIcon") ?: 0
        val isPositiveBtn : Boolean = arguments?.getBoolean("isPositiveBtn") ?: false
        // A missing key still yields 0 from getInt, which is why the button code below checks for
        // 0 again before using this value.
        val resStringPositiveBtnName: Int = arguments?.getInt("positiveBtnName") ?: 2131952636
        val isNegativeBtn : Boolean = arguments?.getBoolean("isNegativeBtn") ?: false
        val resStringNegativeBtnName: Int = arguments?.getInt("negativeBtnName") ?: 2131951819

        val builder = AlertDialog.Builder(requireContext())
        // Both the builder and the DialogFragment are made non-cancelable, so the back key and
        // outside touches don't close the dialog.
        builder.setCancelable(false)
        isCancelable = false
        // A nonzero resource id wins over raw text: with id set and text "x", the resource string
        // is shown.
        if (applicationMessageId != 0) {
            builder.setMessage(getString(applicationMessageId))
        } else {
            builder.setMessage(stringText)
        }
        if (titleTextId != 0) {
            builder.setCustomTitle(AppConfigUtils.buildDialogTitle(requireContext(), getString(titleTextId),
                titleTextIconId))
        }
        if (isPositiveBtn){
            // Example: the positiveBtnName key is absent, getInt gives 0, and the fallback
            // resource id is used for the label.
            builder.setPositiveButton(getString(if (resStringPositiveBtnName != 0) { resStringPositiveBtnName } else { 2131952636 }),
                DialogInterface.OnClickListener { di: DialogInterface, i: Int -> onPositiveButtonClick(di,i) })
        }
        if (isNegativeBtn){
            builder.setNegativeButton(getString(if (resStringNegativeBtnName != 0) { resStringNegativeBtnName } else { 2131951819 }),
                DialogInterface.OnClickListener { di: DialogInterface, i: Int -> onNegativeButtonClick(di,i) })
        }

        val dialog = builder.create()
        // The style is applied after create and before the dialog is handed back to DialogFragment
        // for showing.
        AppConfigUtils.applyDialogStyle(dialog)
        return dialog
    }
}
