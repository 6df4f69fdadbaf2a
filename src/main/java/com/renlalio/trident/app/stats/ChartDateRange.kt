package com.renlalio.trident.app.stats

import org.joda.time.DateTime

/** How chart dates are read: in the local time zone. */
enum class DateRangeMode { LOCAL }

/** The dates a chart shows: from startDate, chartDurationMillis long, in rowsOnChart rows. */
class ChartDateRange(
    val startDate: DateTime,
    val endDate: DateTime,
    val chartDurationMillis: Long,
    val rowsOnChart: Int,
    val mode: DateRangeMode,
)
