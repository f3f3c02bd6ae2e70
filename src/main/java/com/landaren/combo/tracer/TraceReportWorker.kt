/*
 * Uploads tracked events in batches on a dedicated handler thread and retries on a doubling delay.
 * start() posts a delayed REPORT message. The handler runs osReport or cnReport depending on
 * whether the current config is oversea. Each builds a JSON array from the in-memory upload cache
 * or up to 30 database rows, then reportInternal signs and posts it, and scheduleNext queues the
 * next round. The retry counter, interval and enable flag carry over between rounds and are reset
 * only by reportSucceed. Each method first hands off to its RuntimeDirector when that reports a
 * redirect for its index.
 */
package com.landaren.combo.tracer

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.text.TextUtils

import com.torvinor.support.base.utils.AESUtils
import com.landaRen.support.utils.MD5Utils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.log.ILogger
import com.landaren.combo.log.LoggerFactory
import com.landaren.combo.net.NetClient
import com.landaren.combo.tracer.db.TraceEventDao
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.LogRetentionHelper
import com.landaren.platform.utilities.URLUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object TraceReportWorker {
    /**
     * Base delay in milliseconds between rounds; reportInterval starts at this value and returns
     * to it after a success.
     */
    const val TIME_INTERVAL = 10000L
    const val REPORT = 1
    const val SECRET_KEY = "YOUR_SECRET_KEY"

    @JvmField
    var m__m: RuntimeDirector? = null

    //hotfix redirect hooks of the handler and the lambdas
    private var handlerDirector: RuntimeDirector? = null
    private var listLambdaDirector: RuntimeDirector? = null
    private var ageGateLambdaDirector: RuntimeDirector? = null

    //track report error retries counter
    private var requestTimes: Int = 0

    private val logger: ILogger = LoggerFactory.default()

    //report retry backoff strategy
    private var reportInterval = TIME_INTERVAL
    /**
     * Cleared once four requests in a row pass without a success, which stops scheduleNext from
     * queuing more rounds.
     */
    private var requestEnable = true

    private val sHandler: Handler

    init {
        // The thread is started before its looper is read, because a HandlerThread's looper is
        // only ready after start.
        val handlerThread = HandlerThread("report-thread").apply {
            start()

        }
        sHandler = object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                val handlerDirector: RuntimeDirector? = handlerDirector
                if (handlerDirector?.isRedirect(0) == true) {
                    handlerDirector.invocationDispatch(0, this, msg)
                    return
                }
                // Messages with any other what value are ignored.
                when (msg.what) {
                    REPORT -> {
                        //区分国际服和国内服
                        if (ConfigCenter.currentConfig().isOversea()) {
                            osReport()
                        } else {
                            cnReport()
                        }
                        return
                    }
                }
            }
        }
    }

    private fun osReport() {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector?.isRedirect(0) == true) {
            runtimeDirector.invocationDispatch(0, this, ArrayHelper.EMPTY)
            return
        }
        // With isRemove true each entry is decrypted first, since database rows are stored
        // encrypted; memory cache entries are parsed as they are. The deviceId is set on every
        // event that has a deviceInfo object, and a missing uploadContent throws, which aborts the
        // round.
        val toJsonList: (List<String>, Boolean) -> List<JSONObject> = { list, isRemove ->
            val runtimeDirector: RuntimeDirector? = listLambdaDirector
            if (runtimeDirector?.isRedirect(0) == true) {
                val invocationDispatch: Any? =
                    runtimeDirector.invocationDispatch(0, this, list, isRemove)
                invocationDispatch as List<JSONObject>
            } else {
                list.map {
                    val string = if (isRemove) AESUtils.decrypt(it) else it
                    val json = JSONObject(string)
                    val deviceInfo = json.getJSONObject("uploadContent")
                        .optJSONObject("deviceInfo")
                    deviceInfo?.put("deviceId", SDKInfo.deviceId())
                    json
                }
            }
        }

        try {
            //先检测内存中待上传的缓存
            val memCache = TracePersistenceWorker.getMemCacheForUpload().getAll()
            val reportEntities: JSONArray
            val privacyPolicyFlag: Boolean

            if (memCache.isNotEmpty()) {
                privacyPolicyFlag = true
                // The memory cache is cleared before the upload, so those events are not sent
                // again if the request fails.
                TracePersistenceWorker.getMemCacheForUpload().clear()
                val jsonList = toJsonList(memCache, false)
                reportEntities = JSONArray(jsonList)
            } else {
                //每次从数据库拿30条上报
                privacyPolicyFlag = false
                val list = TraceEventDao.queryCountEvents(30)
                if (list.isNotEmpty()) {
                    val jsonList = toJsonList(list, true)
                    reportEntities = JSONArray(jsonList)
                } else {
                    // Returning here skips scheduleNext, so the loop stops until start() is called
                    // again.
                    return
                }
            }

            var url = ConfigCenter.currentConfig().url("sdkTrackingUrl")


            url = URLUtils.addURLQuery(
                url,
                "lrsag",
                LogRetentionHelper.Lrsag.MINOR.code.toString()
            ) {
                // The lambda yields true for a memory-cache batch and false for a database batch.
                val runtimeDirector: RuntimeDirector? = ageGateLambdaDirector
                if (runtimeDirector?.isRedirect(0) == true) {
                    val invocationDispatch: Any? =
                        runtimeDirector.invocationDispatch(0, this, ArrayHelper.EMPTY)
                    invocationDispatch as Boolean
                } else {
                    privacyPolicyFlag
                }
            }

            reportInternal(reportEntities, url)
            scheduleNext()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun cnReport() {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector?.isRedirect(1) == true) {
            runtimeDirector.invocationDispatch(1, this, ArrayHelper.EMPTY)
            return
        }

        //每次从数据库拿30条上报
        val list = TraceEventDao.queryCountEvents(30)
        if (list.isEmpty()) {
            return
        }
        try {
            // Unlike osReport, every row is decrypted and the memory cache is never read.
            val jsonList = list.map {
                val json = JSONObject(AESUtils.decrypt(it))
                val deviceInfo = json.getJSONObject("uploadContent")
                    .optJSONObject("deviceInfo")
                deviceInfo?.put("deviceId", SDKInfo.deviceId())
                json
            }

            // Passing no url makes reportInternal use the plain sdkTrackingUrl without the lrsag
            // query.
            reportInternal(JSONArray(jsonList))
            scheduleNext()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun scheduleNext() {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector?.isRedirect(2) == true) {
            runtimeDirector.invocationDispatch(2, this, ArrayHelper.EMPTY)
            return
        }
        if (!requestEnable) return

        // Delay example: after three failed rounds reportInterval is 10000 × 2³ = 80000 ms.
        val message = Message.obtain()
        message.what = REPORT
        sHandler.sendMessageDelayed(message, reportInterval)
    }

    fun start() {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector?.isRedirect(3) == true) {
            runtimeDirector.invocationDispatch(3, this, ArrayHelper.EMPTY)
            return
        }
        // The check keeps a second call from queuing a duplicate round while one is already
        // pending.
        if (!sHandler.hasMessages(REPORT)) {
            scheduleNext()
        }
    }

    private fun reportInternal(
        reportEntities: JSONArray,
        url: String? = null
    ) {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector?.isRedirect(4) == true) {
            runtimeDirector.invocationDispatch(4, this, reportEntities, url)
            return
        }

        // The length is kept so that a success deletes as many oldest rows as were sent.
        val length = reportEntities.length()

        val content = reportEntities.toString()
        val md5content = MD5Utils.toMD5(content)
        val date =
            (System.currentTimeMillis() / 1000).toString()//秒级时间戳
        //签名串：POST\n{CONTENT-MD5}\n{CONTENT-TYPE}\n{DATE}\n{cms-signature}

        val cmsSignature = "hmac-sha1"
        val contentType = "application/json; charset=utf-8"
        val headers = mutableMapOf(
            "cms-signature" to cmsSignature,
            "CONTENT-TYPE" to contentType,
            "CONTENT-MD5" to md5content,
            "DATE" to date
        )

        val verbString = "POST"
        val signStr =
            "$verbString\n${headers["CONTENT-MD5"]}\n${headers["CONTENT-TYPE"]}\n${headers["DATE"]}\n${headers["cms-signature"]}"

        //authorization 签名
        val signString = TraceShaUtils.sha1(signStr, SECRET_KEY)
        // The signature is stored in the same map, so it is sent as an extra header but is not
        // part of signStr.
        headers["Authorization"] = signString

        //初始化参数
        val realUrl =
            url ?: ConfigCenter.currentConfig().url("sdkTrackingUrl")

        // execute returns the result directly on the report thread, so the next round is only
        // scheduled after this call has finished.
        val httpResult = NetClient.Builder()
            .build(false)
            .url(realUrl)
            .withRequestConfig {
                //设置头部请求参数
                headers.forEach {
                    addHeader(it.key, it.value)
                }

                body(content)
            }
            .execute(String::class.java)
        logger.d("tracer report http result:${httpResult.body}")
        //无论上报是否成功都计入请求次数，并加倍下次间隔
        requestTimes++
        reportInterval *= 2
        // Counting from a fresh state, rounds one to four raise the interval to 20000, 40000,
        // 80000 and 160000 ms. The fourth round sets requestEnable false unless that same reply
        // succeeds, because reportSucceed runs afterwards and resets the flag.
        if (requestTimes >= 4) {
            requestEnable = false
        }

        if (TextUtils.isEmpty(httpResult.body)) return
        //上报成功删除已上报的事件
        try {
            val result = JSONObject(httpResult.body)
            // Only a body that parses and has code 0 counts as success; an empty body or any other
            // code leaves the events stored.
            if (result.getInt("code") == 0) {
                reportSucceed(length)
            }
        } catch (e: JSONException) {
        }
    }

    private fun reportSucceed(reportCounts: Int) {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector?.isRedirect(5) == true) {
            runtimeDirector.invocationDispatch(5, this, reportCounts)
            return
        }

        // Resetting here re-enables scheduling and returns the delay to TIME_INTERVAL.
        requestTimes = 0
        reportInterval = TIME_INTERVAL
        requestEnable = true

        TraceEventDao.deleteOldestEvents(reportCounts)
    }

}
