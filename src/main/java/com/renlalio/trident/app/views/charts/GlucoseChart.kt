package com.renlalio.trident.app.views.charts

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.renlalio.trident.app.entities.CurrentGlucose
import com.renlalio.trident.app.entities.NotesEntity
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import kotlin.math.abs

/**
 * The glucose chart: its readings and notes, and what is highlighted. It draws nothing; the chart
 * library that draws can't be had (see README).
 */
class GlucoseChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** Told when an entry is selected, with the entry's data: a NoteGroup or a GraphElementModel. */
    var onValueSelected: ((Entry?, Highlight?) -> Unit)? = null

    private var data: ChartDataHolder? = null
    private val highlighted = mutableListOf<Highlight>()

    fun setData(holder: ChartDataHolder) {
        data = holder
        highlighted.clear()
    }

    /** The reading taken with the note. */
    fun findGlucoseForNote(note: NotesEntity): CurrentGlucose? =
        data?.glucose?.firstOrNull { it.lifeCount == note.glucoseReading?.lifeCount }

    /** Highlights the note's point, with the notes at that time; alone clears the other highlights. */
    fun highlightNoteEntry(note: NotesEntity, alone: Boolean) {
        if (alone) highlighted.clear()
        val notes = data?.notes?.filter { it.timestampUTC == note.timestampUTC }
        if (notes?.contains(note) == true) select(Entry(NoteGroup(notes)), Highlight(note.timestampUTC.toFloat(), 0f))
    }

    fun selectGlucose(glucose: CurrentGlucose?) {
        glucose?.let { select(Entry(GraphElementModel(it)), Highlight(it.timestamp.toFloat(), it.currentGlucose.toFloat())) }
    }

    private fun select(entry: Entry, highlight: Highlight) {
        highlighted += highlight
        onValueSelected?.invoke(entry, highlight)
    }

    fun highlight(highlight: Highlight?) {
        highlighted.clear()
        highlight?.let { highlighted += it }
    }

    fun getHighlighted(): Array<Highlight> = highlighted.toTypedArray()

    /** A tap selects the entry nearest the tapped time (x across the chart's range); a note wins a tie. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val holder = data
        if (event.action == MotionEvent.ACTION_UP && holder != null && width > 0) {
            val time = holder.range.startDate.millis + (event.x / width * holder.range.chartDurationMillis).toLong()
            val note = holder.notes.minByOrNull { abs(it.timestampUTC - time) }
            val glucose = holder.glucose.minByOrNull { abs(it.timestamp - time) }
            if (note != null && (glucose == null || abs(note.timestampUTC - time) <= abs(glucose.timestamp - time))) {
                highlightNoteEntry(note, true)
            } else {
                highlighted.clear()
                selectGlucose(glucose)
            }
        }
        return true
    }
}
