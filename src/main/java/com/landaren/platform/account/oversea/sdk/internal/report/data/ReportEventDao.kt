package com.landaren.platform.account.oversea.sdk.internal.report.data

/** Access to the report_event table, oldest rows first. */
interface ReportEventDao {
    fun insert(entity: ReportEventDbEntity)

    fun count(): Int

    /** Deletes the count oldest rows. */
    fun deleteOldestEvents(count: Int)

    /** The events of the count oldest rows, oldest first. */
    fun queryCountEvents(count: Int): List<String>
}
