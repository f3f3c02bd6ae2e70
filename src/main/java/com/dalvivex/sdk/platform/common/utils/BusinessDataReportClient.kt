package com.dalvivex.sdk.platform.common.utils

/**
 * Reports the steps of one purchase (or one retry) to the log dashboard. Fields set with
 * [setData] (product, order, transaction ids...) go with every later report of this client.
 */
class BusinessDataReportClient {
    private val data = linkedMapOf<String, Any?>()

    fun setData(vararg pairs: Pair<String, Any?>) {
        pairs.forEach { data[it.first] = it.second }
    }

    fun reportStarting(scene: String, message: String = "") {
        report(scene, "start", message, null, emptyArray())
    }

    /** [details]: what the step produced (an entity, the request parameters...), sent as text. */
    fun reportSuccess(scene: String, message: String = "", vararg details: Any?) {
        report(scene, "success", message, null, details)
    }

    fun reportFailure(scene: String, throwable: Throwable?, message: String = "", vararg details: Any?) {
        report(scene, "failure", message, throwable, details)
    }

    private fun report(scene: String, stage: String, message: String, throwable: Throwable?, details: Array<out Any?>) {
        val event = KibanaDataReportUtils.create()
        event.putAll(data)
        KibanaDataReportUtils.addData(event, "scene" to scene, "stage" to stage)
        if (throwable != null) {
            KibanaDataReportUtils.addData(
                event,
                "error" to "${throwable.javaClass.simpleName}: ${throwable.message}"
            )
        }
        details.forEachIndexed { i, d -> event["detail$i"] = d?.toString() }
        KibanaDataReportUtils.handleMessage(event, message.ifEmpty { "$scene $stage" })
    }
}
