/*
 * Reads and writes app_config rows by config_name, and each save replaces any row with the same
 * name.
 */
package com.renlalio.trident.app.database.config

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.renlalio.trident.app.entities.AppConfigEntity
import com.renlalio.trident.app.glucose.ConfigScope
import com.renlalio.trident.app.startup.Bootstrapper

/** The config table: one value for each key. */
object AppConfigDao {

    /**
     * Fetched at each use; SQLiteOpenHelper keeps the opened database, so later calls reuse it.
     */
    private val db get() = Bootstrapper.database.writableDatabase

    /**
     * Column indexes 0 to 3 rely on the column order of the CREATE TABLE in TridentDatabase, since
     * the query asks for all columns.
     */
    fun getConfig(key: String): AppConfigEntity? =
        db.query("app_config", null, "config_name = ?", arrayOf(key), null, null, null).use { c ->
            if (!c.moveToFirst()) null
            else AppConfigEntity(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3))
        }

    fun setConfig(key: String, type: Int, value: String, scope: ConfigScope) =
        save(AppConfigEntity(key, value, type, scope.rawValue))

    fun save(entity: AppConfigEntity) {
        val values = ContentValues().apply {
            put("config_name", entity.configName)
            put("config_value", entity.configValue)
            put("config_type", entity.configType)
            put("source", entity.source)
        }
        // CONFLICT_REPLACE on the primary key makes a second save of a key overwrite the first.
        db.insertWithOnConflict("app_config", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
