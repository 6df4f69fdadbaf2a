/*
 * Shows a month-by-month calendar inside an AlertDialog so the user can pick one day between a
 * minimum and a maximum date, with some days marked as highlighted. newInstance stores the range
 * and the selection on the instance. onCreateView inflates the layout into the dialog, and
 * initViews styles the cells before updateCalendarView builds the picker; setHighlightedDates also
 * calls updateCalendarView to rebuild it with new highlights. Tapping a day records it, dismisses
 * the dialog and sends a DateSetEvent to the target fragment if it implements OnDateSetListener,
 * otherwise to the hosting activity. The range, the selection and the highlights are written to
 * the saved state and read back in onCreate, so they survive recreation.
 */
package com.renlalio.trident.app.ui.widgets.calendar

import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renlalio.trident.app.ui.widgets.abbott.AbbottTextView
import com.freestylelibre3.app.us.R
import com.squareup.timessquare.CalendarCellDecorator
import com.squareup.timessquare.CalendarPickerView
import com.annimon.stream.Collectors
import com.annimon.stream.Stream
import java.io.Serializable
import java.util.Date
import net.danlew.android.joda.DateUtils
import org.apache.commons.lang3.ArrayUtils
import org.joda.time.LocalDate

class CalendarPickerDialog : DialogFragment(), CalendarPickerView.OnDateSelectedListener {
    /**
     * Receives the chosen day. Either the target fragment or the activity must implement it, or
     * onDateSelected throws.
     */
    interface OnDateSetListener {
        fun onDateSet(event: DateSetEvent)
    }
    class DateSetEvent(val date: LocalDate)
    private var calendarPickerTitle: AbbottTextView? = null
    private var calendarPickerView: CalendarPickerView? = null
    /**
     * The defaults span one year on either side of today, with today selected. setDates overwrites
     * them when the dialog comes from newInstance.
     */
    private var minDate = LocalDate.now().minusYears(1)
    private var maxDate = LocalDate.now().plusYears(1)
    private var selectedDate = LocalDate.now()
    /**
     * Cleared and refilled in place by setHighlightedDates, and replaced as a whole when saved
     * state is restored.
     */
    private var highlightDates = mutableListOf<LocalDate>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Replaces whatever newInstance set with the values from onSaveInstanceState. The
            // casts expect all four keys to be present in the bundle.
            minDate = savedInstanceState.getSerializable(ARG_DATE_MIN) as LocalDate?
            maxDate = savedInstanceState.getSerializable(ARG_DATE_MAX) as LocalDate?
            selectedDate = savedInstanceState.getSerializable(ARG_DATE_SELECTED) as LocalDate?
            highlightDates = savedInstanceState.getSerializable(ARG_HIGHLIGHTED_DATES) as MutableList<LocalDate>
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.calendarpicker, container, false)
        // onCreateDialog builds an AlertDialog, so the inflated layout becomes the dialog's
        // content through setView.
        val alert = dialog as AlertDialog
        alert.setView(view)
        initViews(view)
        return super.onCreateView(inflater, container, savedInstanceState)
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(ARG_DATE_MIN, minDate)
        outState.putSerializable(ARG_DATE_MAX, maxDate)
        outState.putSerializable(ARG_DATE_SELECTED, selectedDate)
        // putSerializable needs a Serializable, and the list made by mutableListOf is an
        // ArrayList, so the cast holds.
        outState.putSerializable(ARG_HIGHLIGHTED_DATES, highlightDates as Serializable)
    }
    private fun initViews(view: View) {
        calendarPickerTitle = view.findViewById(R.id.txtCalendarPickerTitle)
        calendarPickerView = view.findViewById(R.id.calendarPicker)
        // The title shows the selected day with its year, formatted for the device locale.
        calendarPickerTitle?.text = DateUtils.formatDateTime(view.context, selectedDate, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
        calendarPickerView?.setOnDateSelectedListener(this)
        calendarPickerView?.setSmoothScrollbarEnabled(true)
        // Invalid dates are ignored
        calendarPickerView?.setOnInvalidDateSelectedListener { }
        // The asset paths come from string resources, and the three typefaces are captured by the
        // cell decorator below.
        val regularTypeface = Typeface.createFromAsset(activity?.assets, getString(R.string.text_font_regular))
        val semiboldTypeface = Typeface.createFromAsset(activity?.assets, getString(R.string.text_font_semibold))
        val lightTypeface = Typeface.createFromAsset(activity?.assets, getString(R.string.text_font_light))
        calendarPickerView?.setTitleTypeface(semiboldTypeface)
        // Every cell gets 16dip text. The highlighted state is tested first, so a highlighted day
        // is always semibold whatever cellView.isCurrentMonth returns.
        calendarPickerView?.setDecorators(listOf(CalendarCellDecorator { cellView, _ ->
            cellView.dayOfMonthTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            if (ArrayUtils.contains(cellView.drawableState, R.attr.tsquare_state_highlighted)) {
                cellView.dayOfMonthTextView.setTypeface(semiboldTypeface)
            } else {
                if (cellView.isCurrentMonth) {
                    cellView.dayOfMonthTextView.setTypeface(regularTypeface)
                } else {
                    cellView.dayOfMonthTextView.setTypeface(lightTypeface)
                }
            }
        }))
        // Builds the picker from the current range, selection and highlights.
        updateCalendarView()
    }
    /**
     * Replaces the highlighted days and rebuilds the calendar. Before initViews has run, the
     * picker is null, so only the list changes, and the first updateCalendarView uses it.
     */
    fun setHighlightedDates(newHighlightDates: Collection<LocalDate>) {
        highlightDates.clear()
        highlightDates.addAll(newHighlightDates)
        updateCalendarView()
    }
    /**
     * Its only caller is newInstance, which calls it before the dialog is shown.
     */
    private fun setDates(min : LocalDate?, max : LocalDate?, selected : LocalDate?) {
        minDate = min
        maxDate = max
        selectedDate = selected
    }
    private fun updateCalendarView() {
        // The picker treats its upper bound as exclusive, so one day is added to keep maxDate
        // itself selectable.
        val maxDatePlus1Day = maxDate.plusDays(1)
        // Every call re-initialises the picker. For the scroll below, a minDate in November of one
        // year and a selectedDate in February of the next give 1*12 + 2 - 11 = 3, the fourth month
        // in the list.
        val initializer = calendarPickerView?.init(minDate.toDate(), maxDatePlus1Day.toDate())
        initializer?.inMode(CalendarPickerView.SelectionMode.SINGLE)
        initializer?.withSelectedDate(selectedDate.toDate())
        initializer?.withHighlightedDates(convertToDates(highlightDates))
        // One list position per month, counted across years
        calendarPickerView?.smoothScrollToPosition(
            (selectedDate.year - minDate.year) * 12 + selectedDate.monthOfYear - minDate.monthOfYear)
    }
    /**
     * In SINGLE mode no unselection needs handling.
     */
    override fun onDateUnselected(date: Date) {
    }
    override fun onDateSelected(date: Date) {
        selectedDate = LocalDate(date)
        // The dialog is dismissed before any listener is called, so it is already closing even if
        // no listener is found.
        dismiss()
        val event = DateSetEvent(selectedDate)
        // A local copy lets the is-check smart-cast it to OnDateSetListener.
        val targetFragment = targetFragment
        if (targetFragment is OnDateSetListener) {
            targetFragment.onDateSet(event)
        } else if (activity is OnDateSetListener) {
            val listener = activity as OnDateSetListener
            listener.onDateSet(event)
        } else {
            throw IllegalStateException("Could not find listener for Date set event")
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Starts as an empty AlertDialog, and onCreateView supplies its content through setView.
        return AlertDialog.Builder(requireContext()).create()
    }
    companion object {
        /**
         * The values are set on the instance rather than passed as fragment arguments, so only
         * onSaveInstanceState keeps them across recreation.
         */
        fun newInstance(min: LocalDate?, max : LocalDate?, selected: LocalDate?): CalendarPickerDialog {
            val dialog = CalendarPickerDialog()
            dialog.setDates(min, max, selected)
            return dialog
        }
        /**
         * Turns each LocalDate into a Date for the picker's highlight API. An empty collection
         * gives an empty list.
         */
        private fun convertToDates(localDates : Collection<LocalDate>) : Collection<Date> {
            return Stream.of(localDates)
                    .map { it.toDate() }
                    .collect(Collectors.toList())!!
        }
        /**
         * These keys pair the saved-state writes in onSaveInstanceState with the reads in
         * onCreate.
         */
        private const val ARG_DATE_MIN = "minDate"
        private const val ARG_DATE_MAX = "maxDate"
        private const val ARG_DATE_SELECTED = "selectedDate"
        private const val ARG_HIGHLIGHTED_DATES = "highlightedDates"
    }
}
