package com.renlalio.trident.app.entities

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/** A logbook note: when (ms, UTC and local wall clock), in which time zone, its text and the reading taken with it. */
data class NotesEntity(
    val id: Int,
    val timestampUTC: Long,
    val timestampLocal: Long,
    val timeZone: String,
    val comment: String?,
    val glucoseReading: GlucoseReadingEntity?,
) {
    val entryDateTime: DateTime get() = DateTime(timestampUTC, DateTimeZone.forID(timeZone))
}
