package com.landaren.combo.tracer

import android.os.Build
import com.google.gson.Gson
import com.landaren.combo.framework.LaunchTrace
import com.landaren.combo.info.SDKInfo
import org.json.JSONObject
import java.util.UUID

/**
 * Builds tracked events and hands them to [ComboTraceProxy]. An event is the JSON the trace
 * uploaders send: `{eventId, eventTime, logType, uploadContent: {deviceInfo, userInfo, logInfo}}`;
 * a [TraceEvent] goes in as its name and code, any other event object as its class name and fields.
 */
object ComboTracker {
    private val gson = Gson()

    /** An SDK event (a step of a flow). */
    fun log(
        event: Any,
        userId: String,
        accountType: String,
        accountId: String,
        otherParams: Map<String, Any?>?
    ) {
        record("event", event, userId, accountType, accountId, otherParams)
    }

    /** A step the player took (accepting, refusing...). */
    fun logUserBehavior(
        event: Any,
        userId: String,
        accountType: String,
        accountId: String,
        otherParams: Map<String, Any?>?
    ) {
        record("user_behavior", event, userId, accountType, accountId, otherParams)
    }

    private fun build(
        logType: String,
        event: Any,
        userId: String,
        accountType: String,
        accountId: String,
        otherParams: Map<String, Any?>?
    ): JSONObject {
        val userInfo = JSONObject()
            .put("userId", userId)
            .put("accountType", accountType)
            .put("accountId", accountId)
        val logInfo = JSONObject()
        CommonParamsProvider.getTrackCommonParams().forEach { (key, value) -> logInfo.put(key, value) }
        otherParams?.forEach { (key, value) -> logInfo.put(key, value ?: "") }
        if (event is TraceEvent) {
            logInfo.put("eventName", event.eventName)
            logInfo.put("eventCode", event.eventCode)
        } else {
            logInfo.put("eventName", event.javaClass.simpleName)
            logInfo.put("event", JSONObject(gson.toJson(event)))
        }
        return envelope(logType, userInfo, logInfo)
    }

    /** The upload form of an event: its [logInfo] with the device facts around it. */
    internal fun envelope(logType: String, userInfo: JSONObject, logInfo: JSONObject): JSONObject {
        logInfo.put("comboVersion", SDKInfo.comboVersion)
        logInfo.put("launchTraceId", LaunchTrace.launchTraceId)
        val deviceInfo = JSONObject()
            .put("deviceModel", Build.MODEL ?: "")
            .put("osVersion", Build.VERSION.RELEASE ?: "")
            .put("platform", "android")
        return JSONObject()
            .put("eventId", UUID.randomUUID().toString())
            .put("eventTime", System.currentTimeMillis())
            .put("logType", logType)
            .put(
                "uploadContent", JSONObject()
                    .put("deviceInfo", deviceInfo)
                    .put("userInfo", userInfo)
                    .put("logInfo", logInfo)
            )
    }

    private fun record(
        logType: String,
        event: Any,
        userId: String,
        accountType: String,
        accountId: String,
        otherParams: Map<String, Any?>?
    ) {
        ComboTraceProxy.recordEvent(build(logType, event, userId, accountType, accountId, otherParams).toString())
    }
}
