/*
 * Opens trident.db through SQLiteOpenHelper and, on first creation only, builds the config, notes
 * and upload tables and seeds the profile rows. resetConfiguration is shared with
 * AppConfig.clearAllConfiguration to bring the config table back to that seeded state.
 */
package com.renlalio.trident.app.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.glucose.ConfigScope

/** The app's SQLite database on the device. */
class TridentDatabase(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE app_config (config_name TEXT PRIMARY KEY, config_value TEXT NOT NULL, " +
                "config_type INTEGER NOT NULL, source INTEGER NOT NULL)"
        )
        // Seeding must come after app_config exists, since it inserts into that table.
        resetConfiguration(db)
        db.execSQL(
            "CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp_utc INTEGER NOT NULL, " +
                "timestamp_local INTEGER NOT NULL, time_zone TEXT NOT NULL, comment TEXT, glucose REAL, life_count INTEGER, " +
                "result_range INTEGER, user_result_range INTEGER, trend INTEGER, actionable INTEGER, " +
                "glycemic_alarm_status INTEGER, dq_flag INTEGER, esa_duration INTEGER)"
        )
        db.execSQL("CREATE TABLE upload_records (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, glucose REAL)")
    }

    /**
     * Raising VERSION runs this empty body, so existing tables keep their old schema.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        /** The configuration as at the first start: an empty row for each profile key. */
        fun resetConfiguration(db: SQLiteDatabase) {
            // Deletes every config row, including the alarm settings stored as AlarmConfig_ rows,
            // before re-seeding.
            db.delete("app_config", null, null)
            for (key in AppConfigConstKeys.UserProfileKeys.values()) {
                db.insert("app_config", null, ContentValues().apply {
                    put("config_name", key.rawValue)
                    // config_value is NOT NULL, so each seeded row holds blank text rather than
                    // null.
                    put("config_value", "")
                    put("config_type", 0)
                    put("source", ConfigScope.RUNTIME.rawValue)
                })
            }
        }

        private const val NAME = "trident.db"
        private const val VERSION = 1
    }
}
