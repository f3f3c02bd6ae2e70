package com.landaren.platform.account.oversea.sdk.internal.report.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/** ReportEventDatabase over android.database.sqlite, in the form Room would generate it. */
@Suppress("ClassName")
class ReportEventDatabase_Impl : ReportEventDatabase() {

    private val dao: ReportEventDao by lazy { Dao() }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS report_event (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, event TEXT NOT NULL)")
    }

    override fun reportEventDao(): ReportEventDao = dao

    private inner class Dao : ReportEventDao {
        override fun insert(entity: ReportEventDbEntity) {
            val values = ContentValues().apply { put("event", entity.event) }
            openHelper.writableDatabase.insertOrThrow("report_event", null, values)
        }

        override fun count(): Int =
            openHelper.readableDatabase.rawQuery("SELECT COUNT(*) FROM report_event", null).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }

        override fun deleteOldestEvents(count: Int) {
            openHelper.writableDatabase.execSQL(
                "DELETE FROM report_event WHERE id IN (SELECT id FROM report_event ORDER BY id ASC LIMIT ?)",
                arrayOf<Any>(count)
            )
        }

        override fun queryCountEvents(count: Int): List<String> =
            openHelper.readableDatabase.rawQuery(
                "SELECT event FROM report_event ORDER BY id ASC LIMIT ?", arrayOf(count.toString())
            ).use { c ->
                val list = ArrayList<String>(c.count)
                while (c.moveToNext()) list.add(c.getString(0))
                list
            }
    }
}
