package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.startup.Bootstrapper

/** The app's local data in its SQLite database. */
object LocalDatabaseManager {

    /** Deletes the rows of every table but the configuration's. */
    fun deleteAll() {
        val db = Bootstrapper.database.writableDatabase
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE ?", arrayOf("sqlite_%"))
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        for (table in tables - setOf("app_config", "android_metadata")) db.delete(table, null, null)
    }
}
