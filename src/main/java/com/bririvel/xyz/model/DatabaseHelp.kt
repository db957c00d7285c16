/*
 * Opens remote.db through OrmLite and creates the tables on first use: three mapped from the
 * Brand, BrandIndex and AcStatus classes, plus cache_file_info written in plain SQL. getHelp hands
 * out one cached helper and builds a new one only when it is given a different application
 * context.
 */
package com.bririvel.xyz.model

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.bririvel.xyz.ir.AcStatus
import com.bririvel.xyz.ir.BrandIndex
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils

/**
 * The app's database: brands, saved remotes, air-conditioner states and cache_file_info, the
 * code-set files IRSender keeps on disk.
 */
class DatabaseHelp private constructor(private val app: Context) :
    OrmLiteSqliteOpenHelper(app, DB_NAME, null, DB_VERSION) {

    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        TableUtils.createTable(connectionSource, Brand::class.java)
        TableUtils.createTable(connectionSource, BrandIndex::class.java)
        TableUtils.createTable(connectionSource, AcStatus::class.java)
        // cache_file_info has no mapped class. IRSender reads file_path by index_id from it,
        // taking the highest id.
        database.execSQL(
            "CREATE TABLE cache_file_info (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "index_id INTEGER, file_name TEXT, file_path TEXT)"
        )
    }

    /**
     * Raising DB_VERSION would run this and leave the schema as it is.
     */
    override fun onUpgrade(
        database: SQLiteDatabase,
        connectionSource: ConnectionSource,
        oldVersion: Int,
        newVersion: Int
    ) {
        // Only version 1 exists.
    }

    companion object {
        private const val DB_NAME = "remote.db"
        private const val DB_VERSION = 1
        private var help: DatabaseHelp? = null

        /** One helper per application. */
        @Synchronized
        fun getHelp(context: Context?): DatabaseHelp {
            // A null context throws here. Only the application context is kept, so the helper
            // never holds an activity.
            val app = context!!.applicationContext
            val current = help
            // The cached helper is reused only if it was built on this same context object.
            if (current != null && current.app === app) {
                return current
            }
            return DatabaseHelp(app).also { help = it }
        }
    }
}
