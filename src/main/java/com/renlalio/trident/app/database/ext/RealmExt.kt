package com.renlalio.trident.app.database.ext

import android.database.sqlite.SQLiteDatabase
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.entities.UploadQueueRecordEntity
import com.renlalio.trident.app.startup.Bootstrapper

/**
 * The app's SQLite database, reached the way the app's code reaches its local store:
 * where(entity).findAll().deleteAllFromRealm(). An entity the app keeps no table for has no rows.
 */
class LocalRealm(val db: SQLiteDatabase) {

    class Results(private val db: SQLiteDatabase, private val table: String?) {
        fun findAll() = this

        /** Deletes the rows; true once they are gone. */
        fun deleteAllFromRealm(): Boolean {
            table?.let { db.delete(it, null, null) }
            return true
        }
    }

    fun where(entity: Class<*>) = Results(db, TABLES[entity])

    /** The database stays open for the app's other users. */
    fun close() {}

    private companion object {
        val TABLES = mapOf<Class<*>, String>(UploadQueueRecordEntity::class.java to "upload_records", NotesEntity::class.java to "notes")
    }
}

fun openRealm() = LocalRealm(Bootstrapper.database.writableDatabase)

/** Runs block in one transaction: all of it, or none of it when it throws. */
fun transaction(realm: LocalRealm, block: (LocalRealm) -> Unit) {
    realm.db.beginTransaction()
    try {
        block(realm)
        realm.db.setTransactionSuccessful()
    } finally {
        realm.db.endTransaction()
    }
}
