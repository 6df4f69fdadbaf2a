/*
 * Shows one logbook note beside a one-day glucose chart and updates the header and note list as
 * the user taps chart points. onCreateView gets the BannerViewModel and routes system back to the
 * note list. onViewCreated then resolves the note from the arguments, binds the views, fills the
 * header and sets the chart date. onChartConfigured matches the note's reading on the chart and
 * highlights it. Chart taps go through onValueSelected into showNoteGroup or showSelectedGlucose,
 * which swap between the scan-result header and the plain note header. The lateinit views and
 * dateTime are assigned only once a note is bound, and every later header, list or navigation call
 * relies on that.
 */
package com.renlalio.trident.app.ui.logbook.view

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.sensor.SensorState.SensorError
import com.renlalio.trident.app.data.repository.NotesRepository
import com.renlalio.trident.app.entities.CurrentGlucose
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.ui.banner.model.GlucoseLevelState
import com.renlalio.trident.app.banner.BannerViewModel
import com.renlalio.trident.app.feature.notes.cache.NotesCache
import com.renlalio.trident.app.glucose.GlucoseValue
import com.renlalio.trident.app.stats.ChartDateRange
import com.renlalio.trident.app.stats.DateRangeMode
import com.renlalio.trident.app.stats.LLGlucoseChartFragment
import com.renlalio.trident.app.ui.logbook.view.LogBookAdapter
import com.renlalio.trident.app.ui.widget.mpchart.datadecorators.NoteBalloonFrame
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.LogbookItemView
import com.renlalio.trident.app.ui.widgets.glucose.GlucoseStateLayout
import com.renlalio.trident.app.util.navigateSafely
import com.renlalio.trident.app.views.charts.ChartDataHolder
import com.renlalio.trident.app.views.charts.ChartType
import com.renlalio.trident.app.views.charts.GraphElementModel
import com.renlalio.trident.app.views.charts.NoteChartElement
import com.renlalio.trident.app.views.charts.NoteGroup
import com.freestylelibre3.app.us.R
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import io.reactivex.Observable
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class LogBookDetailFragment : LLGlucoseChartFragment(), AppToolbar.ToolbarListener,
    LogBookAdapter.NoteClickListener {

    private val TAG = LogBookDetailFragment::class.java.name
    private var frame: NoteBalloonFrame? = null
    /**
     * The note this screen was opened for, resolved once in bindNoteViews. It stays null when
     * there are no arguments or the id matches no note, and then none of the lateinit views below
     * are assigned.
     */
    private var notesEntity: NotesEntity? = null
    /**
     * The note picked from the last tapped note group. It is only checked for null in
     * showNoteGroup and passed to updateNoteHeader.
     */
    private var tappedNote: NotesEntity? = null
    /**
     * Set to true by the first touch on the chart. Nothing in this class sets it back, so from
     * then on every tap takes the graph-touched branches of showSelectedGlucose and showNoteGroup.
     */
    private var blnIsGraphTouched = false
    /**
     * The chart reading matched to the note's own glucose reading in onChartConfigured. It stays
     * null when the note has no reading, and in that case showSelectedGlucose does nothing.
     */
    private var mRealTimeGlucose: CurrentGlucose? = null
    /**
     * These views are assigned only inside bindNoteViews when a note is found. Reading one before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var scanResultState: GlucoseStateLayout
    private lateinit var noteDetailHeader: ConstraintLayout
    /**
     * Assigned in onCreateView only when a context is present. The header code fills its banner
     * reading from the note or from a tapped glucose value.
     */
    private lateinit var lbScanBannerViewModel: BannerViewModel
    private lateinit var scanResultTrend: LogbookItemView
    private lateinit var icNonactionable: ImageView
    private lateinit var scanResultDate: TextView
    private lateinit var scanResultTime: TextView
    private lateinit var txtNoteDate: TextView
    private lateinit var txtNoteTime: TextView
    private lateinit var txtAutoSize: TextView
    /**
     * First written by setNoteDateTime and then overwritten in bindNoteViews. Later taps can
     * change it again. It is passed to the note list and the edit screen, so it must be set before
     * any navigation happens.
     */
    private lateinit var dateTime: DateTime
    private lateinit var rvLogBookDetailList: RecyclerView
    /**
     * The full note group most recently listed by showNoteGroup.
     */
    private var notesGroup: List<NotesEntity>? = null

    /**
     * Finds the first note from the reading's calendar day whose attached reading has the same
     * lifeCount. The day runs from midnight to midnight in the default zone, so a reading at 14:30
     * searches from 00:00 that day to 00:00 the next day. A null glucose gives null, and notes
     * without a reading never match.
     */
    private fun findNoteForGlucose(glucose: CurrentGlucose?): NotesEntity? {
        if (glucose == null) return null
        // ktlint-disable
        return DateTime(glucose.timestamp).withTimeAtStartOfDay()
            .let { startOfDay: DateTime ->
                val endOfDay = startOfDay.plusDays(1)
                NotesRepository.findNotesBetween(startOfDay.toDate(), endOfDay.toDate())
                    .firstOrNull { notesEntity: NotesEntity ->
                        notesEntity.glucoseReading
                            ?.let { it.lifeCount == glucose.lifeCount } ?: false
                    }
            }
    }  // ktlint-enable

    @LayoutRes
    override fun getLayoutResId(): Int {
        return R.layout.fragment_logbook_detail
    }

    @StringRes
    override fun getTitleResId(): Int {
        return R.string.logbookDetail
    }

    @StringRes
    override fun getSubtitleResId(): Int {
        return R.string.logbookDetail
    }

    @DrawableRes
    override fun getIconResId(): Int {
        return R.drawable.ic_logbook
    }

    /**
     * Sends the current dateTime under the DATE_TIME extra. Both the system back button and the
     * toolbar arrow use this method.
     */
    private fun navigateToNoteList(
    ) {
        val bundle = bundleOf("com.freestylelibre3.app.us.extras.DATE_TIME" to dateTime)
        findNavController().navigateSafely(
            R.id.action_logbookDetailFragment_to_noteListFragment,
            bundle
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses a back-arrow icon with this fragment as listener, so taps arrive at
        // onNavigationClick.
        view.findViewById<AppToolbar>(R.id.toolbar)!!
            .setupToolbar(this, R.string.logbookDetail, R.drawable.ic_arrow_back)
        frame = view.findViewById(R.id.note_balloon_frame)
        bindNoteViews(arguments, view)
        // The listener returns false, so the chart still handles the touch itself. It only records
        // that the user has touched the chart.
        glucoseChart.setOnTouchListener { _, _ ->
            blnIsGraphTouched = true
            false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        if (context != null) {
            // Scoped to this fragment, so the banner state lives and dies with this screen.
            lbScanBannerViewModel =
                ViewModelProvider(this).get(BannerViewModel::class.java)
        }
        // Registered with this fragment as lifecycle owner, so the callback is removed when the
        // fragment is destroyed. While it is active it replaces the default back behaviour.
        requireActivity()
            .onBackPressedDispatcher
            .addCallback(
                this
            ) {
                navigateToNoteList()
            }
        return v
    }

    /**
     * Reads the note id with getInt, so a missing key gives 0. The cached notes are searched
     * first, and the repository is asked only when the cache has no match or is null.
     */
    private fun bindNoteViews(bundle: Bundle?, view: View) {
        // If called with args, find the note by its id
        bundle?.let { notesBundle ->
            notesBundle.getInt("com.freestylelibre3.app.us.extras.NOTE").also { id ->
                notesEntity = NotesCache.cachedNotes()?.firstOrNull { it.id == id }
                    ?: NotesRepository.findNoteById(id)
            }
        }
        // Everything below runs only when a note was found. Otherwise no views are bound and no
        // chart date is set.
        notesEntity?.let { notesEntity ->
            scanResultState = view.findViewById<GlucoseStateLayout>(R.id.scanResultState)!!
            noteDetailHeader = view.findViewById<ConstraintLayout>(R.id.noteDetailHeader)!!
            scanResultTrend =
                scanResultState.findViewById<LogbookItemView>(R.id.scanResultTrend)!!
            icNonactionable = scanResultState.findViewById<ImageView>(R.id.icNonactionable)!!
            scanResultDate = scanResultState.findViewById<TextView>(R.id.scanResultDate)!!
            scanResultTime = scanResultState.findViewById<TextView>(R.id.scanResultTime)!!
            txtNoteDate = noteDetailHeader.findViewById<TextView>(R.id.txtNoteDate)!!
            txtNoteTime = noteDetailHeader.findViewById<TextView>(R.id.txtNoteTime)!!
            txtAutoSize = noteDetailHeader.findViewById<TextView>(R.id.txtAutoSize)!!
            rvLogBookDetailList = view.findViewById<RecyclerView>(R.id.rvLogBookDetailList)!!
            // This call also sets dateTime from the UTC timestamp, and the next line overwrites
            // it.
            updateNoteHeader(notesEntity, false)
            // Built from the local timestamp in the note's own zone. This value is the one handed
            // to showChartDate.
            dateTime = DateTime(notesEntity.timestampLocal)
                .withZone(DateTimeZone.forID(notesEntity.timeZone))

            showChartDate(dateTime)
        }
    }

    /**
     * When graphTouched is true, the plain note header is shown even if the note has a reading. This is used
     * after a chart touch.
     */
    private fun updateNoteHeader(entity: NotesEntity?, graphTouched: Boolean) {
        // The setting is read as text and parsed with toBoolean. Any value other than "true",
        // ignoring case, leaves the alternative screens off.
        val altGlucoseScreensEnabled = AppConfig
            .retrieveConfigurationForKey(
                AppConfigConstKeys.UserSettingsKeys.AltGlucoseScreens
                    .toString()
            )
            .toString()
            .toBoolean()
        scanResultState.setAltGlucoseScreensEnabled(altGlucoseScreensEnabled)

        // With a null entity, only the alternative-screens setting above is applied.
        entity?.let { entity ->
            lbScanBannerViewModel.setEditBannerReading(entity.glucoseReading)
            val bannerReading = lbScanBannerViewModel.getBannerReading()
            // The view model's classification is used when the note has no reading, or the banner
            // reading has no level state, and there is also no sensor error. In any other case,
            // for example a reading with a level state, the level state and sensor error are reset
            // before the reading is wrapped in GlucoseValue to build the chart point.
            if ((entity.glucoseReading == null ||
                    bannerReading.getLevelState() == GlucoseLevelState.None) &&
                bannerReading.getSensorError() == SensorError.SENSOR_NO_ERROR
            ) {
                scanResultState.setGlucoseLevelClassification(
                    lbScanBannerViewModel.getGlucoseClassification()
                )
            } else {
                bannerReading.setLevelState(
                    GlucoseLevelState.None
                )
                bannerReading.setSensorError(
                    SensorError.SENSOR_NO_ERROR
                )
                scanResultState.setGlucoseLevelClassification(
                    GlucoseValue(bannerReading).toChartPoint()
                )
            }
            // The trend view takes its values from the view model that was just filled.
            scanResultTrend.setGlucoseLevelClassification(
                lbScanBannerViewModel
            )
            // INVISIBLE keeps the view's space, so the two headers can swap without the layout
            // moving.
            if (entity.glucoseReading != null && !graphTouched) {
                // A note with a reading, when it is not reached through a chart touch, shows the
                // scan-result header. Anything else falls to the plain note header below.
                noteDetailHeader.setVisibility(View.INVISIBLE)
                txtAutoSize.setVisibility(View.INVISIBLE)
                icNonactionable.setVisibility(View.VISIBLE)
                scanResultState.setVisibility(View.VISIBLE)
                // The view model flag decides the icon's final visibility. GONE removes its space
                // from the layout.
                if (lbScanBannerViewModel.isNonActionableIconEnabled()) {
                    icNonactionable.setVisibility(View.VISIBLE)
                } else {
                    icNonactionable.setVisibility(View.GONE)
                }
                // Both labels take the colour resource id that the view model holds for the banner
                // text.
                scanResultDate.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        lbScanBannerViewModel.bannerTextColor
                    )
                )
                scanResultTime.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        lbScanBannerViewModel.bannerTextColor
                    )
                )
                // This call also rewrites dateTime for later navigation.
                setNoteDateTime(scanResultDate, scanResultTime, entity)
            } else {
                noteDetailHeader.setVisibility(View.VISIBLE)
                txtAutoSize.setVisibility(View.VISIBLE)
                icNonactionable.setVisibility(View.INVISIBLE)
                scanResultState.setVisibility(View.INVISIBLE)
                setNoteDateTime(txtNoteDate, txtNoteTime, entity)
            }
        }
    }

    /**
     * dateTime is rebuilt from the UTC timestamp in the note's zone as a side effect. The labels
     * instead format entryDateTime, and DateUtils uses the device's time zone.
     */
    private fun setNoteDateTime(dateView: TextView, timeView: TextView, entity: NotesEntity) {
        dateTime = DateTime(entity.timestampUTC).withZone(DateTimeZone.forID(entity.timeZone))
        // Shows an abbreviated weekday with day and abbreviated month and no year. The order
        // follows the locale.
        dateView.text = DateUtils.formatDateTime(
            context,
            entity.entryDateTime.millis,
            DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_WEEKDAY or
                    DateUtils.FORMAT_NO_YEAR or
                    DateUtils.FORMAT_ABBREV_WEEKDAY or
                    DateUtils.FORMAT_ABBREV_MONTH
        )
        // Time only. The 12- or 24-hour format follows the device setting.
        timeView.text = DateUtils.formatDateTime(
            context,
            entity.entryDateTime.millis,
            DateUtils.FORMAT_SHOW_TIME
        )
    }

    /**
     * Runs after the base class has configured the chart. The matching glucose is looked up only
     * when the note has a reading, and highlightNote ignores a null note.
     */
    override fun onChartConfigured(chartHolder: ChartDataHolder) {
        super.onChartConfigured(chartHolder)
        notesEntity?.let {
            notesEntity ->
            notesEntity.glucoseReading?.let {
                mRealTimeGlucose = glucoseChart.findGlucoseForNote(notesEntity)
            }
        }
        highlightNote(notesEntity)
    }

    /**
     * Each date emitted by currentDate is mapped to a one-day range through createDayRange.
     */
    override fun createChartDataSource(): Observable<ChartDateRange> {
        return currentDate
            .map { date -> createDayRange(date) }
    }

    /***
     * Callback for the note list's edit click
     */
    override fun onNoteEdit(notesEntity: NotesEntity) {
        // Opens the editor in edit mode with the current dateTime, the tapped note's id and a
        // source page tag.
        findNavController().navigateSafely(
            R.id.action_logbookDetailFragment_to_noteEntryFragment,
            bundleOf(
                "editLogBook" to true,
                "com.freestylelibre3.app.us.extras.DATE_TIME" to dateTime,
                "com.freestylelibre3.app.us.extras.NOTE" to notesEntity.id,
                "LogBookSourcePage" to "LogBookEditFragement"
            )
        )
    }

    /***
     * Callbacks implementation from [LLGlucoseChartFragment]
     */
    override fun getChartType(): ChartType {
        return ChartType.LOGBOOK
    }

    /**
     * The toolbar arrow behaves the same as the system back button.
     */
    override fun onNavigationClick() {
        navigateToNoteList()
    }

    override fun onActionClick() {
        TODO("not implemented")
    }

    override fun onValueSelected(entry: Entry?, highlight: Highlight?) {
        when {
            // Selections without an entry or highlight are ignored.
            entry == null || highlight == null -> Unit
            // note tapped
            entry.data is NoteGroup -> {
                // A tapped note group with no notes is ignored. Otherwise the group is wrapped
                // with the highlight, chart, listener and context and shown in the list.
                val noteGroup = entry.data as NoteGroup
                if (noteGroup.notes.isEmpty()) {
                    return
                }
                showNoteGroup(
                    NoteChartElement(
                        noteGroup,
                        highlight,
                        glucoseChart,
                        this,
                        requireContext()
                    ),
                    blnIsGraphTouched
                )
            }
            entry.data is GraphElementModel -> {
                super.refreshChart()
                val element = entry.data as GraphElementModel
                // A tapped glucose point redraws the chart and then updates the header from that
                // point's reading.
                showSelectedGlucose(element.glucose, blnIsGraphTouched)
            }
            else -> super.onValueSelected(entry, highlight)
        }
    }

    //show notes detail
    fun showSelectedGlucose(
        glucose: CurrentGlucose?,
        blnIsGraphTouched: Boolean
    ) {
        // This is null unless both the tapped glucose and mRealTimeGlucose exist. Before any
        // touch, a tapped reading with another lifeCount is swapped for the note's matched
        // reading, for example tapped 120 against matched 118 gives 118. After a touch, the tapped
        // reading is always used.
        val glucose2 = glucose?.let { glucose ->
            getRealTimeGlucose()?.let { realTime ->
                if (!blnIsGraphTouched && glucose.lifeCount != realTime.lifeCount) realTime
                else glucose
            }
        }
        glucose2?.let {
            // When a note is attached to that reading, the list shows only that note and the
            // header is rebuilt for it. With graphTouched false, a note with a reading gets the
            // scan-result header.
            findNoteForGlucose(glucose2).let { note ->
                if (note != null) {
                    val nollist = ArrayList<NotesEntity>()
                    nollist.add(note)
                    // A new adapter and layout manager are set on every selection.
                    rvLogBookDetailList.adapter = LogBookAdapter(this, nollist, this)
                    rvLogBookDetailList.layoutManager = LinearLayoutManager(
                        context, LinearLayoutManager.VERTICAL,
                        false
                    )
                    updateNoteHeader(note, false)
                } else {
                    // With no note, the raw glucose fills the banner. The same classification rule
                    // as updateNoteHeader applies, minus the note-reading check.
                    lbScanBannerViewModel.applyCurrentGlucose(glucose2)
                    val mBannerReading = lbScanBannerViewModel.getBannerReading()

                    if (mBannerReading.getLevelState() == GlucoseLevelState.None &&
                        mBannerReading.getSensorError() === SensorError.SENSOR_NO_ERROR
                    ) {
                        scanResultState.setGlucoseLevelClassification(
                            lbScanBannerViewModel.getGlucoseClassification()
                        )
                    } else {
                        mBannerReading.setLevelState(GlucoseLevelState.None)
                        mBannerReading.setSensorError(
                            SensorError.SENSOR_NO_ERROR
                        )
                        scanResultState.setGlucoseLevelClassification(
                            GlucoseValue(mBannerReading).toChartPoint()
                        )
                    }
                    scanResultTrend.setGlucoseLevelClassification(
                        lbScanBannerViewModel
                    )

                    // Only the header visibility changes here. The icon, the label colours and the
                    // date and time text keep whatever updateNoteHeader last set.
                    noteDetailHeader.setVisibility(View.INVISIBLE)
                    txtAutoSize.setVisibility(View.INVISIBLE)
                    scanResultState.setVisibility(View.VISIBLE)
                }
            }
        }
    }

    /**
     * Null until onChartConfigured finds a match, and null for a note without a reading.
     */
    fun getRealTimeGlucose(): CurrentGlucose? {
        return mRealTimeGlucose
    }

    //show logbook notes detail
    fun showNoteGroup(
        noteChart: NoteChartElement?,
        blnIsGraphTouched: Boolean
    ) {
        val listOfNotes = noteChart?.noteGroup?.notes
        // A null chart element, or a group with no notes, leaves the list unchanged.
        if (null == listOfNotes || listOfNotes.isEmpty()) {
            return
        }
        // Lazy, so it is evaluated only before any chart touch. It prefers the screen's own note
        // when the group contains it, and falls back to the group's first note otherwise.
        val findFirst by lazy {
            listOfNotes.firstOrNull {
                it.id == notesEntity?.id
            } ?: listOfNotes.first()
        }

        // After a touch, the group's first note is used and the plain note header is shown for it.
        tappedNote = if (!blnIsGraphTouched) findFirst else listOfNotes.first()
        if (blnIsGraphTouched) updateNoteHeader(tappedNote, true)

        when (tappedNote == null) {
            // After a touch, or when no note was bound, the list shows the whole tapped group.
            // Before a touch, it shows only the screen's own note, so a group of three notes lists
            // just one.
            false -> when (blnIsGraphTouched || notesEntity == null) {
                true -> {
                    notesGroup = listOfNotes
                    rvLogBookDetailList.adapter = LogBookAdapter(this, listOfNotes, this)
                }
                false -> {
                    // notesEntity is non-null in this branch, as checked just above.
                    val nList = mutableListOf(notesEntity as NotesEntity)
                    rvLogBookDetailList.adapter = LogBookAdapter(this, nList, this)
                }
            }
            else -> return
        }
        rvLogBookDetailList.layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.VERTICAL,
            false
        )
    }

    /**
     * Highlights the note's entry on the chart and selects the matched reading, which may be null,
     * then redraws. A null note changes nothing.
     */
    protected fun highlightNote(note: NotesEntity?) {
        if (note != null) {
            glucoseChart.highlightNoteEntry(note, true)
            glucoseChart.selectGlucose(mRealTimeGlucose)
            glucoseChart.getHighlighted()
            super.refreshChart()
        }
    }

    companion object {
        /**
         * Start and end are both midnight of the given date's local day, so a date at 18:00 gives
         * midnight for both. The span comes from chartDurationMillis set to ONE_DAY.
         */
        private fun createDayRange(date: DateTime): ChartDateRange {
            return ChartDateRange(
                startDate = date.toLocalDate().toDateTimeAtStartOfDay(),
                endDate = date.toLocalDate().toDateTimeAtStartOfDay(),
                chartDurationMillis = LLGlucoseChartFragment.ONE_DAY,
                rowsOnChart = 7,
                DateRangeMode.LOCAL
            )
        }
    }
}
