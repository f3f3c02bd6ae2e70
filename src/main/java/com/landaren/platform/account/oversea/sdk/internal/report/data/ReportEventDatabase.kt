/*
 * Declares the Room database that keeps report events in report_event.db, with ReportEventDbEntity
 * as its only entity at schema version 1 and ReportEventDao as its access point. The companion
 * hands out one shared instance through double-checked locking on the volatile field. If building
 * fails, the error is logged and null is returned. Because null is what gets stored, a later
 * getInstance call tries to build again.
 */
package com.landaren.platform.account.oversea.sdk.internal.report.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

@Database(entities = [ReportEventDbEntity::class], version = 1, exportSchema = false)
abstract class ReportEventDatabase : RoomDatabase() {

    abstract fun reportEventDao(): ReportEventDao

    companion object {
        private const val DB_FILE_NAME = "report_event.db"

        @Volatile
        private var instance: ReportEventDatabase? = null

        fun getInstance(context: Context): ReportEventDatabase? {
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        private fun buildDatabase(context: Context): ReportEventDatabase? {
            return try {
                Room.databaseBuilder(
                    context,
                    ReportEventDatabase::class.java,
                    DB_FILE_NAME
                ).build()
            } catch (e: Exception) {
                LogUtils.e(
                    "buildDatabase failed for ${e.message}",
                    module = Module.DataBase,
                    tags = "torvoVexNonUI/report/dataBase"
                )
                null
            }
        }

    }
}
