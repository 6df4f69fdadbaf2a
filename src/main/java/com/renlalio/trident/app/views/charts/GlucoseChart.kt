package com.renlalio.trident.app.views.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.renlalio.trident.app.entities.CurrentGlucose
import com.renlalio.trident.app.entities.NotesEntity
import d.d.a.a.e.d_2

/**
 * The glucose chart: its readings and notes, and what is highlighted. It draws nothing; the chart
 * library that draws can't be had (see README).
 */
class GlucoseChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var data: ChartDataHolder? = null
    private val highlighted = mutableListOf<d_2>()

    fun setData(holder: ChartDataHolder) {
        data = holder
        highlighted.clear()
    }

    /** The reading taken with the note. */
    fun findGlucoseForNote(note: NotesEntity): CurrentGlucose? =
        data?.glucose?.firstOrNull { it.lifeCount == note.glucoseReading?.lifeCount }

    /** Highlights the note's point; alone clears the other highlights. */
    fun highlightNoteEntry(note: NotesEntity, alone: Boolean) {
        if (alone) highlighted.clear()
        if (data?.notes?.contains(note) == true) highlighted += d_2(note.timestampUTC.toFloat(), 0f)
    }

    fun selectGlucose(glucose: CurrentGlucose?) {
        glucose?.let { highlighted += d_2(it.timestamp.toFloat(), it.currentGlucose.toFloat()) }
    }

    fun highlight(highlight: d_2?) {
        highlighted.clear()
        highlight?.let { highlighted += it }
    }

    fun getHighlighted(): Array<d_2> = highlighted.toTypedArray()
}
