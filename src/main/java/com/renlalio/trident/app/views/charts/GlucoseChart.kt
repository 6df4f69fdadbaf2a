package com.renlalio.trident.app.views.charts

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.renlalio.trident.app.entities.CurrentGlucose
import com.renlalio.trident.app.entities.NotesEntity
import d.d.a.a.c.o
import d.d.a.a.e.d_2
import kotlin.math.abs

/**
 * The glucose chart: its readings and notes, and what is highlighted. It draws nothing; the chart
 * library that draws can't be had (see README).
 */
class GlucoseChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** Told when an entry is selected, with the entry's data: a NoteGroup or a GraphElementModel. */
    var onValueSelected: ((o?, d_2?) -> Unit)? = null

    private var data: ChartDataHolder? = null
    private val highlighted = mutableListOf<d_2>()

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
        if (notes?.contains(note) == true) select(o(NoteGroup(notes)), d_2(note.timestampUTC.toFloat(), 0f))
    }

    fun selectGlucose(glucose: CurrentGlucose?) {
        glucose?.let { select(o(GraphElementModel(it)), d_2(it.timestamp.toFloat(), it.currentGlucose.toFloat())) }
    }

    private fun select(entry: o, highlight: d_2) {
        highlighted += highlight
        onValueSelected?.invoke(entry, highlight)
    }

    fun highlight(highlight: d_2?) {
        highlighted.clear()
        highlight?.let { highlighted += it }
    }

    fun getHighlighted(): Array<d_2> = highlighted.toTypedArray()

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
