/*
 * Reads the notes table through one query helper and maps each row to a NotesEntity, with a
 * GlucoseReadingEntity only when the note has a glucose value. Range lookups also hand their list
 * to NotesCache; lookups by id do not.
 */
package com.renlalio.trident.app.data.repository

import android.database.Cursor
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.feature.notes.cache.NotesCache
import com.renlalio.trident.app.glucose.GlucoseTrend
import com.renlalio.trident.app.startup.Bootstrapper
import java.util.Date

/** The logbook notes kept in the app's database (table notes). */
object NotesRepository {

    /** The notes from start up to end, oldest first; they are cached. */
    fun findNotesBetween(start: Date, end: Date): List<NotesEntity> =
        query("timestamp_utc >= ? AND timestamp_utc < ?", start.time.toString(), end.time.toString()).also { NotesCache.cache(it) }

    /**
     * id is the primary key, so at most one row matches; no match gives null.
     */
    fun findNoteById(id: Int): NotesEntity? = query("id = ?", id.toString()).firstOrNull()

    /**
     * Rows come ordered by timestamp_utc ascending; use closes the cursor even on a throw, and the
     * sequence ends when moveToNext returns false.
     */
    private fun query(selection: String, vararg args: String): List<NotesEntity> =
        Bootstrapper.database.readableDatabase.query("notes", null, selection, args, null, null, "timestamp_utc").use { c ->
            generateSequence { if (c.moveToNext()) c.toNote() else null }.toList()
        }

    private fun Cursor.toNote(): NotesEntity {
        fun int(column: String) = getInt(getColumnIndexOrThrow(column))
        // A null glucose column means no reading; a trend raw value that fromRawValue does not
        // know becomes NOT_DETERMINED.
        val reading = if (isNull(getColumnIndexOrThrow("glucose"))) null else GlucoseReadingEntity(
            getDouble(getColumnIndexOrThrow("glucose")), int("life_count"), int("result_range"), int("user_result_range"),
            GlucoseTrend.fromRawValue(int("trend")) ?: GlucoseTrend.NOT_DETERMINED, int("actionable"),
            int("glycemic_alarm_status"), int("dq_flag"), int("esa_duration"),
        )
        return NotesEntity(
            int("id"), getLong(getColumnIndexOrThrow("timestamp_utc")), getLong(getColumnIndexOrThrow("timestamp_local")),
            getString(getColumnIndexOrThrow("time_zone")), getString(getColumnIndexOrThrow("comment")), reading,
        )
    }
}
