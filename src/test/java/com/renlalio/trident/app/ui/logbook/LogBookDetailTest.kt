/*
 * Robolectric tests of the note detail screen, reached through the app's real navigation graph.
 * Setup stores two notes with readings two hours apart straight into the app's database. It then
 * navigates to the note list and on to the detail for the second note, idles the main looper so
 * navigation settles, and keeps the shown detail fragment. The tests read the banner, state colour
 * and list, tap rows and the chart, and call the chart's selection callback directly with stub
 * entries. The last test checks where Back leads, which depends on the note list lying beneath the
 * detail on the back stack.
 */
package com.renlalio.trident.app.ui.logbook

import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.activities.TridentMainActivity
import com.renlalio.trident.app.entities.CurrentGlucose
import com.renlalio.trident.app.entities.GlycemicAlarmStatus
import com.renlalio.trident.app.glucose.GlucoseSettings
import com.renlalio.trident.app.glucose.GlucoseTrend
import com.renlalio.trident.app.model.glucose.reading.RangeStatus
import com.renlalio.trident.app.model.settings.user.units.GlucoseUnit
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.logbook.view.LogBookDetailFragment
import com.renlalio.trident.app.views.charts.GraphElementModel
import com.renlalio.trident.app.views.charts.NoteGroup
import com.renlalio.trident.app.data.repository.NotesRepository
import com.freestylelibre3.app.us.R
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogBookDetailTest {

    /**
     * setup() takes the activity to the resumed, visible state. JUnit makes a new test instance
     * per test, so each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(TridentMainActivity::class.java).setup().get()
    /**
     * Looked up on every access. single() throws when there is no NavHostFragment, or more than
     * one.
     */
    private val navController get() = activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().single().navController
    private val day = 1_765_800_000_000L // a morning, UTC

    /**
     * Inserts a note row directly and returns its row id, which serves as the note id passed to
     * the detail screen. The time is an offset from day; for example, 120 minutes gives day +
     * 7,200,000 ms. Both the UTC and the local column get the same value because the zone is UTC.
     */
    private fun storeNote(minutes: Int, comment: String, glucose: Double?, lifeCount: Int, trend: GlucoseTrend): Int =
        Bootstrapper.database.writableDatabase.insert("notes", null, ContentValues().apply {
            put("timestamp_utc", day + minutes * 60_000L)
            put("timestamp_local", day + minutes * 60_000L)
            put("time_zone", "UTC")
            put("comment", comment)
            // The reading columns are written only when a glucose value is given; with null the
            // row holds just the time and the comment.
            if (glucose != null) {
                put("glucose", glucose); put("life_count", lifeCount); put("result_range", 0); put("user_result_range", 0)
                put("trend", trend.rawValue); put("actionable", 1); put("glycemic_alarm_status", 0); put("dq_flag", 0); put("esa_duration", 0)
            }
        }).toInt()

    /**
     * Set in openTheSecondNote; reading it before that throws.
     */
    private lateinit var detail: LogBookDetailFragment
    private var chosen = 0
    /**
     * Returns the text of a view in the detail; !! fails the test when the id is not in the
     * layout.
     */
    private fun text(id: Int) = detail.requireView().findViewById<TextView>(id)!!.text.toString()

    @Before
    fun openTheSecondNote() {
        // Reports the Bluetooth adapter as switched on for the activity under test.
        shadowOf(activity.getSystemService(BluetoothManager::class.java)!!.adapter).setState(android.bluetooth.BluetoothAdapter.STATE_ON)
        // Every expected banner string below is in mmol/L because of this line.
        GlucoseSettings.setGlucoseUnit(GlucoseUnit.MMOL_PER_LITER)
        storeNote(0, "Breakfast", 90.0, 100, GlucoseTrend.STABLE)
        // The id of this note is kept so the tests can check it is the one opened and edited.
        chosen = storeNote(120, "Walk", 160.0, 220, GlucoseTrend.RISING)
        // Navigation runs on the UI thread. The two steps leave the note list under the detail,
        // which the Back checks rely on.
        activity.runOnUiThread {
            navController.navigate(R.id.noteListFragment)
            navController.navigate(R.id.logbookDetailFragment, bundleOf("com.freestylelibre3.app.us.extras.NOTE" to chosen))
        }
        // Runs the queued navigation and fragment transactions. Without it,
        // primaryNavigationFragment may not yet be the detail and the cast below would fail.
        shadowOf(Looper.getMainLooper()).idle()
        detail = activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().single()
            .childFragmentManager.primaryNavigationFragment as LogBookDetailFragment
    }

    @Test
    fun detailShowsTheChosenNotesReadingInTheUsersUnit() {
        // The stored 160.0 appears as 8.9 (160 / 18 ≈ 8.89), followed by the note's rising trend.
        assertEquals("8.9 mmol/L, Glucose rising", text(R.id.scanResultTrend))
        val state = detail.requireView().findViewById<View>(R.id.scanResultState)!!
        assertEquals(View.VISIBLE, state.visibility)
        // The state strip is a plain colour drawable; for this reading it is the theme's "ok"
        // glucose colour.
        assertEquals(ContextCompat.getColor(activity, R.color.theme_glucose_ok), (state.background as ColorDrawable).color)
        // INVISIBLE, not GONE: the header still takes its space while hidden in the initial mode.
        assertEquals(View.INVISIBLE, detail.requireView().findViewById<View>(R.id.noteDetailHeader)!!.visibility)

        // the opened note is listed under the banner; tapping it edits it
        val list = detail.requireView().findViewById<RecyclerView>(R.id.rvLogBookDetailList)!!
        // A holder for position 0 exists only after the list has been laid out; !! fails the test
        // otherwise.
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(row.text.endsWith("Walk"))
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.noteEntryFragment, navController.currentDestination!!.id)
        // The edit screen receives the same note id under the same extra key the detail was opened
        // with.
        assertEquals(chosen, navController.currentBackStackEntry!!.arguments!!.getInt("com.freestylelibre3.app.us.extras.NOTE"))
    }

    @Test
    fun tappingANoteOrAPointSelectsItAndBackReturns() {
        val list = detail.requireView().findViewById<RecyclerView>(R.id.rvLogBookDetailList)!!
        // Covers the 86,400,000 ms (24 hours) from day, so both stored notes are returned.
        val notes = NotesRepository.findNotesBetween(java.util.Date(day), java.util.Date(day + 86_400_000L))
        // a tap at the chart's start selects the nearest point, the first note's: its group is listed, the header in note mode
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same time and place (x 0, y 10) act as a tap at the chart's left
        // edge.
        detail.glucoseChart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0f, 10f, 0))
        detail.glucoseChart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0f, 10f, 0))
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, detail.requireView().findViewById<View>(R.id.noteDetailHeader)!!.visibility)
        // the point holding both notes: both are listed, the first one heads
        detail.onValueSelected(Entry(NoteGroup(notes)), Highlight(0f, 0f))
        assertEquals(2, list.adapter!!.itemCount)
        // The banner now shows the first note's 90.0 as 5.0 (90 / 18), with its stable trend.
        assertEquals("5.0 mmol/L, Glucose stable", text(R.id.scanResultTrend))

        // a point with no note: the banner shows its reading
        val low = CurrentGlucose(day + 300 * 60_000L, 400, 60.0, RangeStatus.InRange, RangeStatus.InRange, GlucoseTrend.FALLING, true, GlycemicAlarmStatus.NORMAL_GLUCOSE)
        detail.onValueSelected(Entry(GraphElementModel(low)), Highlight(1f, 60f))
        assertEquals("3.3 mmol/L, Glucose falling", text(R.id.scanResultTrend))

        // Back leaves the detail for the note list, and a second Back does not reopen it
        repeat(2) {
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after each press, so both the first and the second Back must leave the app
            // on the note list.
            assertEquals(R.id.noteListFragment, navController.currentDestination!!.id)
        }
    }
}
