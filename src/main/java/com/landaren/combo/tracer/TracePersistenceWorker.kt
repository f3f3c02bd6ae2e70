package com.landaren.combo.tracer

import com.torvinor.support.base.utils.AESUtils
import com.landaren.combo.tracer.db.TraceEventDao
import com.landaren.platform.utilities.LogRetentionHelper
import java.util.concurrent.Executors

/**
 * Keeps trace events until [TraceReportWorker] sends them: encrypted rows in [TraceEventDao]; for
 * a minor only in memory (plain JSON, at most [MEM_CACHE_SIZE]), so none of their events stays on
 * the device.
 */
object TracePersistenceWorker {
    const val MEM_CACHE_SIZE = 100

    /** The in-memory events, oldest first; the oldest is dropped when full. */
    class MemCache(private val capacity: Int) {
        private val events = ArrayList<String>()

        @Synchronized
        fun add(event: String) {
            if (events.size >= capacity) events.removeAt(0)
            events.add(event)
        }

        @Synchronized
        fun getAll(): List<String> = ArrayList(events)

        @Synchronized
        fun clear() = events.clear()
    }

    private val memCache = MemCache(MEM_CACHE_SIZE)
    private val diskWriter = Executors.newSingleThreadExecutor { Thread(it, "trace-persistence") }

    fun getMemCacheForUpload(): MemCache = memCache

    fun save(event: String) {
        if (LogRetentionHelper.isMinor()) {
            memCache.add(event)
        } else {
            diskWriter.execute { TraceEventDao.insertEvent(AESUtils.encrypt(event)) }
        }
    }
}
