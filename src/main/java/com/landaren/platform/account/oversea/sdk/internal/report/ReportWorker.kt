/*
 * Periodically uploads batches of report events to TorvoVexInfo.dataUploadUrl from a dedicated
 * handler thread. Each REPORT message runs report(), which takes events from PersistenceWorker's
 * memory cache or, when that is empty, up to 100 encrypted rows from ReportEventRepository, then
 * hands them to reportInternal for a signed POST. The volatile sUploading flag keeps a second
 * batch from being posted while one is in flight. sQueriedCount carries the batch size to the
 * success callback, which deletes that many persisted events. start() must be called to begin the
 * 10-second polling loop.
 */
package com.landaren.platform.account.oversea.sdk.internal.report

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.text.TextUtils
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.internal.report.data.ReportEventRepository
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.ReportRemoteEntity
import com.landaren.platform.account.oversea.sdk.internal.report.network.ReportApiService
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.CryptoUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.md5
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.subscribeNext
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.GsonUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.utilities.URLUtils
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

object ReportWorker {

    private const val REPORT = 1
    /**
     * Key for the HMAC-SHA1 signature placed in the Authorization header.
     */
    private const val SECRET_KEY = "<REPORT_HMAC_SECRET>"

    private lateinit var sHandler: Handler

    /**
     * Written on the report thread before posting and cleared from the upload callbacks, so it is
     * read and written from more than one place.
     */
    @Volatile
    private var sUploading = false

    /**
     * Size of the batch last taken by report(); reportInternal snapshots it so the success path
     * deletes that many persisted events.
     */
    @Volatile
    private var sQueriedCount = 0

    init {
        // Every report() call runs serially on this one looper thread, so two batches are never
        // gathered at the same time.
        val rt = HandlerThread("report-thread")
        rt.start()
        sHandler = object : Handler(rt.looper) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    REPORT -> report()
                }
            }
        }
    }

    private fun report() {
        try {
            // A previous POST is still in flight: skip this round but keep the loop alive by
            // rescheduling.
            if (sUploading) {
                scheduleNext()
                return
            }
            var lrsag = false
            // Events still in memory take priority; clearing the cache afterwards stops them from
            // being sent twice, and lrsag records that this batch came from memory.
            var reportList: List<ReportRemoteEntity> = PersistenceWorker.getEventInMemoryCache()
            sQueriedCount = reportList.size
            if (reportList.isNotEmpty()) {
                PersistenceWorker.clearEventMemoryCache()
                lrsag = true
            } else {
                // Otherwise read at most 100 stored rows; with no rows the method returns without
                // rescheduling, so polling stops until start() is called again.
                val reportEncryptedList = ReportEventRepository.queryCountEvents(100)
                if (reportEncryptedList.isEmpty()) {
                    return
                }
                sQueriedCount = reportEncryptedList.size
                val tempMutableList = mutableListOf<ReportRemoteEntity>()
                reportEncryptedList.forEach {
                    // Rows that fail to decrypt or parse are dropped, and each kept event gets the
                    // current device ID.
                    GsonUtils.toBean(CryptoUtils.decrypt(it), ReportRemoteEntity::class.java)?.let { bean ->
                        bean.uploadContent?.deviceInfo?.deviceId = TorvoVexInfo.deviceID
                        tempMutableList.add(bean)
                    }
                }
                // Every row was unreadable, so reportSucceed is asked to remove that many
                // persisted events; for example, 100 rows that all fail to parse remove 100,
                // letting the next pass move past them.
                if (tempMutableList.isEmpty()) {
                    reportSucceed(reportEncryptedList.size)
                    scheduleNext()
                    return
                }
                reportList = tempMutableList
            }

            reportInternal(reportList, lrsag)
            // Rescheduling right after starting the POST means the next tick may find sUploading
            // still true and simply wait another 10 seconds.
            scheduleNext()
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.w(e.message ?: "report err", module = Module.API, tags = "report/worker/errorInReport")
        }
    }

    private fun scheduleNext() {
        val message = Message.obtain().apply {
            what = REPORT
        }
        sHandler.sendMessageDelayed(message, 10000L)
    }

    /**
     * Empty body: calling it only forces the object to initialize, which starts the report thread.
     */
    fun init() {}

    fun start() {
        // Scheduling only when no REPORT message is pending keeps repeated start() calls from
        // running parallel loops.
        if (!sHandler.hasMessages(REPORT)) {
            scheduleNext()
        }
    }

    private fun reportInternal(reportList: List<ReportRemoteEntity>, lrsag: Boolean) {
        // Snapshot taken before the asynchronous call so the callback deletes the count belonging
        // to this batch.
        val queryCount = sQueriedCount
        val log = GsonUtils.toString(reportList)
        // The MD5 of the exact JSON text goes into CONTENT-MD5 and the signed string, so the body
        // posted must be this same log string.
        val md5Log = log.md5()
        // DATE is Unix time in whole seconds; for example, 12345678 ms becomes "12345".
        val map = mutableMapOf(
            "cms-signature" to "hmac-sha1",
            "CONTENT-TYPE" to "application/json; charset=utf-8",
            "CONTENT-MD5" to md5Log,
            "DATE" to "${System.currentTimeMillis() / 1000}"
        )
        LogUtils.v(log, module = Module.API)
        // The signed string joins the method, CONTENT-MD5, CONTENT-TYPE, DATE and cms-signature
        // with newlines in that order; changing any of those header values afterwards would no
        // longer match the signature.
        map["Authorization"] =
            sha1("POST\n${map["CONTENT-MD5"]}\n${map["CONTENT-TYPE"]}\n${map["DATE"]}\n${map["cms-signature"]}", SECRET_KEY)

        val dataUploadUploadUrlAndHeaders =
            URLUtils.addURLQuery(TorvoVexInfo.dataUploadUrl, "lrsag", "1", block = { lrsag })
        val api = HttpUtils.create(
            ReportApiService::class.java,
            dataUploadUploadUrlAndHeaders
        )

        // If the API cannot be created, nothing is posted and sUploading stays false, so the next
        // tick simply tries again.
        if (api != null) sUploading = true
        api?.postMsg(
            map, RequestUtils.createBody(log)
        )?.dispatchDefault()?.subscribeNext({
            val result = it.toString()
            // An empty response counts as failure and nothing is deleted.
            if (TextUtils.isEmpty(result)) {
                sUploading = false
                LogUtils.w("data upload post failed!", module = Module.API, tags = "report/worker/upload/failed")
                return@subscribeNext
            }
            try {
                val jo = JSONObject(result)
                // Only code 0 deletes events; any other code leaves them in place.
                if (0 == jo.getInt("code")) {
                    LogUtils.i("data upload post succeed.", module = Module.API, tags = "report/worker/upload/success")
                    reportSucceed(queryCount)
                }
            } catch (e: JSONException) {
                LogUtils.w("data upload ret data err! ${e.message}", module = Module.API, tags = "report/worker/upload/failed")
            } finally {
                // Reset in finally so a malformed body cannot leave the flag stuck and block every
                // later upload.
                sUploading = false
            }
        }, {
            // Network or stream errors also clear the flag, and nothing is deleted.
            sUploading = false
            LogUtils.w("data upload err! ${it.message}", module = Module.API, tags = "report/worker/upload/failed")
        })
    }

    /**
     * Delegates deletion of the given number of persisted events to PersistenceWorker; report()
     * also calls it for batches of unreadable rows.
     */
    internal fun reportSucceed(reportCounts: Int) {
        PersistenceWorker.deleteReportedEvents(reportCounts)
    }

    /**
     * Computes HMAC-SHA1 over data, keyed with the UTF-8 bytes of key, and returns it as hex, 40
     * characters for the 20-byte digest; returns an empty string if the algorithm or key is
     * rejected.
     */
    private fun sha1(data: String, key: String): String {
        LogUtils.v("sha1 :\n$data", module = Module.API, tags = "report/worker/sha1")
        try {
            val signingKey = SecretKeySpec(key.toByteArray(charset("UTF-8")), "HmacSHA1")
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(signingKey)
            val rawHmac = mac.doFinal(data.toByteArray(charset("UTF-8")))
            return byte2hex(rawHmac)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        }

        return ""
    }

    private fun byte2hex(bytes: ByteArray?): String {
        val sign = StringBuilder()
        var stmp: String
        if (bytes != null) {
            for (i in bytes.indices) {
                // Masking with 0xFF avoids sign extension: byte -1 gives "ff", and a single digit
                // such as "a" for 10 is padded to "0a".
                stmp = Integer.toHexString(bytes[i].toInt() and 0xFF)
                sign.append(if (stmp.length == 1) "0" + stmp else stmp)
            }
        }
        return sign.toString().lowercase(Locale.getDefault())
    }

}
