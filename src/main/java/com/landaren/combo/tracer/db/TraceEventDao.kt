/*
 * Keeps trace events in one SQLite table, where the autoincrement id gives their order.
 * `insertEvent` trims the table back to `MAX_ROWS` after each insert. `queryCountEvents` reads the
 * oldest rows, and `deleteOldestEvents` removes the same number from the same end, so reading and
 * then deleting with one count covers the same rows when nothing else deletes in between. Every
 * method is synchronized on the object.
 */
package com.landaren.combo.tracer.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.torvinor.openapi.ComboApplication

/**
 * The stored trace events waiting for upload, oldest first. Rows hold the event as the caller
 * gives it (AES-encrypted JSON); at most [MAX_ROWS] are kept, dropping the oldest.
 */
object TraceEventDao {
    const val MAX_ROWS = 2000
    private const val TABLE = "trace_event"

    private class Helper(context: Context) : SQLiteOpenHelper(context, "combo_trace.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL, create_time INTEGER NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * The database is opened on first use, so `ComboApplication` must already have a context by
     * then.
     */
    private val helper by lazy { Helper(ComboApplication.getContext()) }

    @Synchronized
    fun insertEvent(content: String) {
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put("content", content)
            put("create_time", System.currentTimeMillis())
        }
        db.insert(TABLE, null, values)
        // For example, with 2000 rows stored, one insert makes 2001, so the overflow is 1 and only
        // the single oldest row goes. While the table is below the limit, the overflow is zero or
        // negative and nothing is deleted.
        val overflow = count() - MAX_ROWS
        if (overflow > 0) deleteOldestEvents(overflow)
    }

    /** The [count] oldest rows. */
    @Synchronized
    fun queryCountEvents(count: Int): List<String> {
        val result = ArrayList<String>()
        // `rawQuery` binds its arguments as text, so the CAST turns the count back into a number
        // for LIMIT. A count of 0 gives an empty list.
        helper.readableDatabase.rawQuery(
            "SELECT content FROM $TABLE ORDER BY id ASC LIMIT CAST(? AS INTEGER)",
            arrayOf(count.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) result.add(cursor.getString(0))
        }
        return result
    }

    /** Removes the [count] oldest rows (the ones just uploaded). */
    @Synchronized
    fun deleteOldestEvents(count: Int) {
        // The subquery picks the lowest ids, which are the earliest inserts, so the rows deleted
        // are the ones `queryCountEvents` returns for the same count.
        helper.writableDatabase.compileStatement(
            "DELETE FROM $TABLE WHERE id IN (SELECT id FROM $TABLE ORDER BY id ASC LIMIT ?)"
        ).use { statement ->
            statement.bindLong(1, count.toLong())
            statement.executeUpdateDelete()
        }
    }

    /**
     * If the cursor has no row, the answer is 0.
     */
    @Synchronized
    fun count(): Int =
        helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
}
