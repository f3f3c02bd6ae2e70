package com.landaren.platform.account.oversea.sdk.internal.report.data

/** One stored report event (an encrypted ReportRemoteEntity JSON), table report_event. */
data class ReportEventDbEntity(
    val event: String,
    val id: Long = 0,
)
