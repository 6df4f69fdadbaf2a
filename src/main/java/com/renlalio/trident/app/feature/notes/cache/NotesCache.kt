package com.renlalio.trident.app.feature.notes.cache

import com.renlalio.trident.app.entities.NotesEntity

/** The notes last read from the database. */
object NotesCache {

    @Volatile
    private var notes: List<NotesEntity>? = null

    fun cachedNotes() = notes

    fun cache(notes: List<NotesEntity>) {
        this.notes = notes
    }
}
