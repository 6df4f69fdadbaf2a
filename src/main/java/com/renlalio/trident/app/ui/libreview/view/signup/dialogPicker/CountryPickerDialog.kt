/*
 * Shows a searchable list of StringItem entries in an AlertDialog, sorted by name, and reports the
 * chosen entry through a CountryListAdapter.OnCountrySetListener. newInstance or setData must
 * supply the list and listener before the view is built, because initViews hands both to a new
 * CountryListAdapter. Each edit in the filter field passes the trimmed text to the adapter's
 * filter. Only the filter text is kept across recreation: onSaveInstanceState writes it, onCreate
 * reads it back, and initViews puts it into the field.
 */
package com.renlalio.trident.app.ui.libreview.view.signup.dialogPicker

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.R
import com.renlalio.trident.app.ui.libreview.adapter.CountryLinearLayoutManager
import com.renlalio.trident.app.ui.libreview.adapter.CountryListAdapter
import com.renlalio.trident.app.ui.libreview.data.StringItem
import com.renlalio.trident.app.ui.widgets.abbott.AbbottTextView

class CountryPickerDialog : DialogFragment() {

    /**
     * The list and listener are held only in fields, not in arguments or saved state, so an
     * instance the system recreates starts with an empty list and a listener that does nothing.
     */
    private var stringArray: ArrayList<StringItem> = ArrayList()
    /**
     * Replaced on every initViews call, so a rebuild after a configuration change gets a new
     * adapter over the same sorted list.
     */
    private var stringArrayAdapter: CountryListAdapter? = null
    private var stringPickerView: RecyclerView? = null
    private var edtFilterView: EditText? = null
    private var savedFilterString: String? = null
    /**
     * A no-op default, so the adapter has a listener even if setData was never called or got null.
     */
    private var onStringSetListener = CountryListAdapter.OnCountrySetListener { }

    companion object {
        /**
         * Bundle key used by both onSaveInstanceState and onCreate for the filter text.
         */
        private const val FILTER_SETTING = "filter_setting"
        fun newInstance(stringArray: ArrayList<StringItem>, callback: CountryListAdapter.OnCountrySetListener): CountryPickerDialog {
            val dialog = CountryPickerDialog()
            dialog.setData(stringArray, callback)
            return dialog
        }
    }

    fun setData(stringArray: ArrayList<StringItem>, callBack: CountryListAdapter.OnCountrySetListener?) {
        // sortedWith returns a new list, so the caller's list is neither reordered nor held here;
        // for example, Peru, Chile, Brazil is stored as Brazil, Chile, Peru.
        this.stringArray = stringArray.sortedWith(NameComparator()).toCollection(ArrayList())
        // A null callback keeps any earlier listener.
        if (null != callBack) {
            onStringSetListener = callBack
        }
    }

    class NameComparator : Comparator<StringItem> {
        /**
         * compareValues puts an item with a null name before any item with a non-null name.
         */
        override fun compare(a: StringItem, b: StringItem): Int = compareValues(a.name, b.name)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Creates the dialog with no content; onCreateView adds the content later through setView,
        // which needs this dialog to exist already.
        return AlertDialog.Builder(requireContext()).create()

    }

    // Rebuilds the dialog content so it is laid out for the new configuration
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (view as ViewGroup?)
            ?.apply {
                // Drops the old children without requesting a layout pass; the inflate that
                // follows attaches the new content to this same view group.
                removeAllViewsInLayout()
                val layoutInflater = requireActivity().layoutInflater
                addView(onCreateView(layoutInflater, this, null))
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // Held until initViews, which puts it back into the filter field.
            savedFilterString = it.getString(FILTER_SETTING)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val dialogView = inflater.inflate(2131558477, container, true)
        (dialog as AlertDialog).setView(dialogView)
        // Builds the adapter from the current list and listener, so setData must already have run.
        initViews(dialogView)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun initViews(contentView: View) {
        stringPickerView = contentView.findViewById(R.id.picker_view)
        stringArrayAdapter = CountryListAdapter(stringArray, onStringSetListener)
        stringPickerView?.adapter = stringArrayAdapter
        stringPickerView?.layoutManager = CountryLinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        val filterView = contentView.findViewById<View>(R.id.picker_dlg_edt_layout)
        // The !! throws if the inflated layout has no title view.
        val pickerViewTitle = contentView.findViewById<AbbottTextView>(R.id.picker_view_title)!!
        pickerViewTitle.text = resources.getText(R.string.edt_filterable_spinner_hint)
        edtFilterView = contentView.findViewById(R.id.picker_dlg_edt)
        if (!savedFilterString.isNullOrEmpty()) {
            // The restored text goes in before the watcher below is attached, so this insertion
            // does not start a filter pass.
            edtFilterView?.text?.clear()
            edtFilterView?.text?.insert(0, savedFilterString)
        }
        edtFilterView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // Leading and trailing spaces are removed, so typing "  chi " filters on "chi".
                stringArrayAdapter?.filter?.filter(editable?.trim().toString())
            }
        })
        filterView?.visibility = View.VISIBLE
    }

    override fun onPause() {
        // Closes the dialog whenever the host pauses; the state-loss variant does not throw when
        // the host state has already been saved.
        dismissAllowingStateLoss()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored so that onCreate can restore the typed filter after recreation.
        outState.putString(FILTER_SETTING, edtFilterView?.text.toString())
    }
}
