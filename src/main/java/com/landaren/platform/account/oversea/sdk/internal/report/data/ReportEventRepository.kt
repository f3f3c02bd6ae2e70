/*
 * Wraps ReportEventDao calls that insert, count, read and delete stored report events. init must
 * run first with a Context; until then, or if the database could not be built, db is null and each
 * call logs an error and falls back to doing nothing, 0, or an empty list. Exceptions from the DAO
 * are caught and logged the same way, so callers only ever see the default result. ReportWorker
 * reads batches through queryCountEvents and decrypts each returned string itself.
 */
package com.landaren.platform.account.oversea.sdk.internal.report.data

import android.content.Context
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

object ReportEventRepository {
    private var db: ReportEventDatabase? = null

    fun init(context: Context) {
        // Passing the application context keeps the shared database from holding on to an
        // Activity.
        db = ReportEventDatabase.getInstance(context.applicationContext)
    }

    fun insert(event: String) {
        try {
            db?.reportEventDao()?.insert(
                ReportEventDbEntity(
                    event
                )
            ) ?: LogUtils.e(
                "Insert $event failed, db is null",
                module = Module.DataBase,
                tags = "torvoVexNonUI/report/dataBase"
            )
        } catch (e: Exception) {
            LogUtils.e(
                "Insert $event failed, db is null",
                module = Module.DataBase,
                tags = "torvoVexNonUI/report/dataBase"
            )
        }
    }

    fun count(): Int {
        var count = 0
        db?.let {
            try {
                count = it.reportEventDao().count()
            } catch (e: Exception) {
                LogUtils.e(
                    "count() error,msg=${e.message}",
                    module = Module.DataBase,
                    tags = "torvoVexNonUI/report/dataBase"
                )
            }
        } ?: LogUtils.e(
            "count() error, db is null",
            module = Module.DataBase,
            tags = "torvoVexNonUI/report/dataBase"
        )
        // Zero is returned both for an empty table and for any failure, so callers cannot tell
        // these apart.
        return count
    }

    fun deleteOldestEvents(count: Int) {
        try {
            db?.reportEventDao()?.deleteOldestEvents(count)
                ?: LogUtils.e(
                    "deleteOldestEvents($count) failed, db is null",
                    module = Module.DataBase,
                    tags = "torvoVexNonUI/report/dataBase"
                )
        } catch (e: Exception) {
            LogUtils.e(
                "deleteOldestEvents($count) failed, msg=${e.message}",
                module = Module.DataBase,
                tags = "torvoVexNonUI/report/dataBase"
            )
        }

    }

    fun queryCountEvents(count: Int): List<String> {
        var reportEvents: List<String> = emptyList()
        try {
            // A null db yields an empty list after logging; an exception leaves reportEvents at
            // its initial empty list.
            reportEvents = db?.reportEventDao()?.queryCountEvents(count) ?: emptyList<String>().also {
                LogUtils.e(
                    "queryCountEvents($count) failed, db is null",
                    module = Module.DataBase,
                    tags = "torvoVexNonUI/report/dataBase"
                )
            }
        } catch (e: Exception) {
            LogUtils.e(
                "queryCountEvents($count) failed, msg=${e.message}",
                module = Module.DataBase,
                tags = "torvoVexNonUI/report/dataBase"
            )
        }
        return reportEvents
    }
}
