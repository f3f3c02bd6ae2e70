package com.landaren.platform.account.oversea.sdk.internal.report

import com.landaren.platform.account.oversea.sdk.internal.report.data.ReportEventRepository
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.ReportRemoteEntity
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.CryptoUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.GsonUtils
import com.landaren.platform.utilities.LogRetentionHelper
import java.util.concurrent.Executors

/**
 * Keeps report events until ReportWorker uploads them: encrypted in the report database, or only
 * in memory while the user is a minor (those are uploaded with lrsag=1 and never stored).
 */
object PersistenceWorker {
    private const val MAX_MEMORY_EVENTS = 100
    private val executor = Executors.newSingleThreadExecutor()
    private val memoryCache = ArrayList<ReportRemoteEntity>()

    fun persist(event: ReportRemoteEntity) {
        if (LogRetentionHelper.isMinor()) {
            synchronized(memoryCache) {
                if (memoryCache.size >= MAX_MEMORY_EVENTS) memoryCache.removeAt(0)
                memoryCache.add(event)
            }
            return
        }
        val json = GsonUtils.toString(event)
        executor.execute { ReportEventRepository.insert(CryptoUtils.encrypt(json)) }
    }

    fun getEventInMemoryCache(): List<ReportRemoteEntity> = synchronized(memoryCache) { memoryCache.toList() }

    fun clearEventMemoryCache() = synchronized(memoryCache) { memoryCache.clear() }

    fun deleteReportedEvents(count: Int) {
        executor.execute { ReportEventRepository.deleteOldestEvents(count) }
    }
}
