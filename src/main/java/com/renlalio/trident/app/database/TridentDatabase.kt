package com.renlalio.trident.app.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's SQLite database on the device. */
class TridentDatabase(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE app_config (config_name TEXT PRIMARY KEY, config_value TEXT NOT NULL, " +
                "config_type INTEGER NOT NULL, source INTEGER NOT NULL)"
        )
        db.execSQL("CREATE TABLE upload_records (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, glucose REAL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private const val NAME = "trident.db"
        private const val VERSION = 1
    }
}
