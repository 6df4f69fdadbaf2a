package com.renlalio.trident.app.views.charts

import android.content.Context
import androidx.fragment.app.Fragment
import com.renlalio.trident.app.entities.CurrentGlucose
import com.renlalio.trident.app.entities.GlycemicAlarmStatus
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.model.glucose.reading.RangeStatus
import com.renlalio.trident.app.stats.ChartDateRange
import com.github.mikephil.charting.highlight.Highlight

/** The kinds of glucose chart. */
enum class ChartType { LOGBOOK }

/** What a chart shows of its range: the notes, and the readings taken with them. */
class ChartDataHolder(val range: ChartDateRange, val notes: List<NotesEntity>) {
    val glucose: List<CurrentGlucose> = notes.mapNotNull { note ->
        note.glucoseReading?.run {
            CurrentGlucose(
                note.timestampUTC, lifeCount, currentGlucose, RangeStatus.fromCode(resultRange), RangeStatus.fromCode(userResultRange),
                trend, actionable == 1, GlycemicAlarmStatus.fromValue(glycemicAlarmStatus),
            )
        }
    }
}

/** The data of a reading's point on the chart. */
class GraphElementModel(val glucose: CurrentGlucose?)

/** The notes of one point on the chart. */
class NoteGroup(val notes: List<NotesEntity>)

/** A note group shown over the chart at its highlight. */
class NoteChartElement(val noteGroup: NoteGroup?, highlight: Highlight, chart: GlucoseChart, fragment: Fragment, context: Context)
