/*
 * Drives the app's picker and dialog UI inside the launched main activity. It covers the calendar
 * date picker with its target fragment, the country and string pickers with their filter field,
 * the sensor selection sheet and its navigation, and a dialog built from bundle arguments. Each
 * test shows a dialog through the activity's fragment manager and idles the main looper so the
 * fragment and its views are created. It then reads the views back from the dialog window. Two
 * helpers support this: one collects all views of a type in a tree, and the other lays out a
 * RecyclerView so its rows exist, then reads their text.
 */
package com.renlalio.trident.app.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.freestylelibre3.app.us.R
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.ui.libreview.adapter.CountryListAdapter
import com.renlalio.trident.app.ui.libreview.adapter.StringListAdapter
import com.renlalio.trident.app.ui.libreview.data.StringItem
import com.renlalio.trident.app.ui.libreview.view.signup.dialogPicker.CountryPickerDialog
import com.renlalio.trident.app.ui.libreview.view.signup.dialogPicker.StringPickerDialog
import com.renlalio.trident.app.ui.physical.view.SelectSensorBottomSheetFragment
import com.renlalio.trident.app.ui.widgets.abbott.AbbottDialogFragment
import com.renlalio.trident.app.ui.widgets.calendar.CalendarPickerDialog
import com.squareup.timessquare.CalendarCellView
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PickersTest {

    /**
     * Target fragment for the calendar, which calls onDateSet on it; each picked date is recorded
     * in order.
     */
    class DateTarget : Fragment(), CalendarPickerDialog.OnDateSetListener {
        val picked = mutableListOf<LocalDate>()
        override fun onDateSet(event: CalendarPickerDialog.DateSetEvent) {
            picked += event.date
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first walk: the view itself comes first if it matches, then every child's matches in
     * child order.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    private fun RecyclerView.texts(): List<String> {
        // A RecyclerView binds no rows until it is measured and laid out. A 480×2000 box leaves
        // room for every item in these short lists, so child order follows the adapter's order.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 2000)
        return (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }
    }

    @Test
    @Suppress("DEPRECATION")
    fun calendarReportsThePickedDateToItsTarget() {
        ActivityScenario.launch(TridentMainActivity::class.java).onActivity { activity ->
            val target = DateTarget()
            activity.supportFragmentManager.beginTransaction().add(target, "target").commitNow()
            val today = LocalDate.now()
            // The range runs from three days back to three days ahead, with today selected.
            val dialog = CalendarPickerDialog.newInstance(today.minusDays(3), today.plusDays(3), today)
            dialog.setTargetFragment(target, 0)
            dialog.show(activity.supportFragmentManager, "calendar")
            idle()
            // Set only after the dialog is shown and idled, so the calendar view exists to be
            // marked.
            dialog.setHighlightedDates(listOf(today.minusDays(2)))
            idle()

            val cells = dialog.dialog!!.window!!.decorView.all(CalendarCellView::class.java)
            // Cells are matched by the date on their tag, read reflectively through getDate. Only
            // cells of the current month count, since a date may also appear as an out-of-month
            // cell.
            fun cellFor(date: LocalDate) = cells.first { cell ->
                val descriptor = cell.tag
                val getDate = descriptor.javaClass.getDeclaredMethod("getDate").apply { isAccessible = true }
                LocalDate(getDate.invoke(descriptor)) == date && cell.isCurrentMonth
            }
            // Only the highlighted date's cell carries the highlighted drawable state; its
            // neighbour doesn't.
            assertTrue(cellFor(today.minusDays(2)).drawableState.contains(R.attr.tsquare_state_highlighted))
            assertFalse(cellFor(today.minusDays(1)).drawableState.contains(R.attr.tsquare_state_highlighted))

            // Picking a date delivers it to the target once and dismisses the dialog, which
            // removes its fragment.
            cellFor(today.plusDays(2)).performClick()
            idle()
            assertEquals(listOf(today.plusDays(2)), target.picked)
            assertNull(activity.supportFragmentManager.findFragmentByTag("calendar"))
        }
    }

    @Test
    fun countryPickerSortsFiltersAndReportsTheChoice() {
        ActivityScenario.launch(TridentMainActivity::class.java).onActivity { activity ->
            val chosen = mutableListOf<StringItem>()
            val countries = arrayListOf(StringItem("Germany"), StringItem("Austria"), StringItem("France"))
            CountryPickerDialog.newInstance(countries, CountryListAdapter.OnCountrySetListener { chosen += it })
                .show(activity.supportFragmentManager, "country")
            idle()
            val content = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView
            val list = content.findViewById<RecyclerView>(R.id.picker_view)!!
            // Rows are shown sorted by name, while the caller's list keeps its order, so the sort
            // works on a copy.
            assertEquals(listOf("Austria", "France", "Germany"), list.texts())
            assertEquals(listOf("Germany", "Austria", "France"), countries.map { it.name })

            // The filter text is trimmed, then matched as a substring: "an" keeps France and
            // Germany and drops Austria.
            content.findViewById<EditText>(R.id.picker_dlg_edt)!!.setText(" an ")
            idle()
            assertEquals(listOf("France", "Germany"), list.texts())
            // Row positions follow the filtered list, so row 1 is Germany.
            list.getChildAt(1).performClick()
            assertEquals(listOf(StringItem("Germany")), chosen)
        }
    }

    @Test
    fun stringPickerKeepsTheCallersOrderAndHidesTheFilterUnlessAsked() {
        ActivityScenario.launch(TridentMainActivity::class.java).onActivity { activity ->
            val chosen = mutableListOf<StringItem>()
            val items = arrayListOf(StringItem("Male"), StringItem("Female"), StringItem("Other"))
            StringPickerDialog.newInstance(items, false, StringListAdapter.OnStringSetListener { chosen += it })
                .show(activity.supportFragmentManager, "plain")
            idle()
            var content = ShadowDialog.getLatestDialog().window!!.decorView
            // With filtering off, the layout holding the filter field is gone.
            assertEquals(View.GONE, content.findViewById<View>(R.id.picker_dlg_edt_layout)!!.visibility)
            val list = content.findViewById<RecyclerView>(R.id.picker_view)!!
            // Unlike the country picker, this one keeps the caller's order.
            assertEquals(listOf("Male", "Female", "Other"), list.texts())
            list.getChildAt(2).performClick()
            assertEquals(listOf(StringItem("Other")), chosen)

            StringPickerDialog.newInstance(items, true, StringListAdapter.OnStringSetListener { chosen += it })
                .show(activity.supportFragmentManager, "filterable")
            idle()
            content = ShadowDialog.getLatestDialog().window!!.decorView
            assertEquals(View.VISIBLE, content.findViewById<View>(R.id.picker_dlg_edt_layout)!!.visibility)
            // "ale" matches Male and Female but not Other.
            content.findViewById<EditText>(R.id.picker_dlg_edt)!!.setText("ale")
            idle()
            assertEquals(listOf("Male", "Female"), content.findViewById<RecyclerView>(R.id.picker_view)!!.texts())

            // as the system recreates them: no-argument constructor, no data
            StringPickerDialog().show(activity.supportFragmentManager, "recreated")
            CountryPickerDialog().show(activity.supportFragmentManager, "recreatedCountry")
            idle()
            // Both dialogs still show with no list given.
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun sensorSheetOptionsNavigateAndCloseDismisses() {
        ActivityScenario.launch(TridentMainActivity::class.java).onActivity { activity ->
            val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            val nav = host.navController
            fun openSheet(): SelectSensorBottomSheetFragment {
                nav.navigate(R.id.selectSensorBottomSheetFragment)
                idle()
                return host.childFragmentManager.fragments.filterIsInstance<SelectSensorBottomSheetFragment>().single()
            }

            openSheet().requireView().findViewById<View>(R.id.closeSelectSensorBottomDialog)!!.performClick()
            idle()
            // Closing the sheet returns to the welcome screen.
            assertEquals(R.id.welcomeFragment, nav.currentDestination?.id)

            openSheet().requireView().findViewById<View>(R.id.freestyleSensor)!!.performClick()
            idle()
            // Both sensor options lead to the same destination and differ only in the tutorial
            // flag passed as an argument.
            assertEquals(2131362095, nav.currentDestination?.id)
            assertFalse(nav.currentBackStackEntry!!.arguments?.getBoolean("IS_TWO_PIECE_APPLICATOR_TUTORIAL") ?: false)
            // Popping back leaves the next sheet opening from the same place.
            nav.popBackStack()

            openSheet().requireView().findViewById<View>(R.id.freestyleSelectSensor)!!.performClick()
            idle()
            assertEquals(2131362095, nav.currentDestination?.id)
            assertTrue(nav.currentBackStackEntry!!.arguments!!.getBoolean("IS_TWO_PIECE_APPLICATOR_TUTORIAL"))
        }
    }

    @Test
    fun abbottDialogShowsWhatItsArgumentsGiveAndItsButtonsDismiss() {
        ActivityScenario.launch(TridentMainActivity::class.java).onActivity { activity ->
            val fragment = AbbottDialogFragment()
            // The dialog reads its message as a string, its title and negative label as string
            // resource ids, and which buttons to show as booleans.
            fragment.arguments = android.os.Bundle().apply {
                putString("DialogMessage", "Sensor ready")
                putInt("DialogTitle", R.string.app_name)
                putBoolean("isPositiveBtn", true)
                putBoolean("isNegativeBtn", true)
                putInt("negativeBtnName", R.string.close)
            }
            fragment.show(activity.supportFragmentManager, "abbott")
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Sensor ready", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // The title is checked by scanning every text view in the window for the app name's
            // text.
            assertTrue(dialog.window!!.decorView.all(TextView::class.java).any { it.text.toString() == "Trident" })
            // No positive label is given in the arguments, so the positive button reads OK.
            assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
            assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())

            // Pressing the positive button dismisses the dialog.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertFalse(dialog.isShowing)
        }
    }
}
