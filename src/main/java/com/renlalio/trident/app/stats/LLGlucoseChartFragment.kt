/*
 * Base for chart screens: subclasses supply the layout, resources, chart type and a stream of date
 * ranges. From onViewCreated to onDestroyView, each range emitted is paired with the notes from
 * its start to its start plus its duration and passed to onChartConfigured, which by default sets
 * the chart's data. Selecting a value highlights it, and showChartDate pushes a date onto
 * currentDate, whose new subscribers get the latest date first.
 */
package com.renlalio.trident.app.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renlalio.trident.app.data.repository.NotesRepository
import com.renlalio.trident.app.views.charts.ChartDataHolder
import com.renlalio.trident.app.views.charts.ChartType
import com.renlalio.trident.app.views.charts.GlucoseChart
import com.freestylelibre3.app.us.R
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import org.joda.time.DateTime

/**
 * A screen with a glucose chart (R.id.glucoseChart in its layout) of the date ranges that
 * createChartDataSource gives from the date shown.
 */
abstract class LLGlucoseChartFragment : Fragment() {

    abstract fun getLayoutResId(): Int
    abstract fun getTitleResId(): Int
    abstract fun getSubtitleResId(): Int
    abstract fun getIconResId(): Int
    abstract fun createChartDataSource(): Observable<ChartDateRange>
    abstract fun getChartType(): ChartType

    private val dates = BehaviorSubject.create<DateTime>()

    /** The date the chart shows. */
    val currentDate: Observable<DateTime> get() = dates

    /**
     * Set in onViewCreated; refreshChart or onValueSelected before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var glucoseChart: GlucoseChart

    private var ranges: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        glucoseChart = view.findViewById(R.id.glucoseChart)!!
        glucoseChart.onValueSelected = ::onValueSelected
        ranges = createChartDataSource().subscribe { range ->
            val end = range.startDate.plus(range.chartDurationMillis)
            onChartConfigured(ChartDataHolder(range, NotesRepository.findNotesBetween(range.startDate.toDate(), end.toDate())))
        }
    }

    override fun onDestroyView() {
        // Stops further ranges from reaching a chart whose view is gone.
        ranges?.dispose()
        super.onDestroyView()
    }

    /** The chart shows the range's data. */
    open fun onChartConfigured(chartHolder: ChartDataHolder) = glucoseChart.setData(chartHolder)

    /** An entry of the chart was selected: the chart highlights it. */
    open fun onValueSelected(entry: Entry?, highlight: Highlight?) {
        glucoseChart.highlight(highlight)
    }

    fun refreshChart() = glucoseChart.invalidate()

    fun showChartDate(date: DateTime) = dates.onNext(date)

    companion object {
        // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
        const val ONE_DAY = 24 * 60 * 60 * 1000L
    }
}
