package com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins

import com.dalvivex.sdk.platform.callback.PayCallback
import com.dalvivex.sdk.platform.common.utils.KibanaDataReportUtils
import java.io.Serializable

/**
 * Result sink of the silent order repair (no game callback waits for it): each repaired or failed
 * order is reported to the log dashboard.
 */
class DefaultSilentPayCallback : PayCallback, Serializable {

    override fun onSuccess(orderNo: String?) = report("silent pay succeed", "order" to orderNo)

    override fun onFailed(code: Int, orderNo: String?, msg: String?) =
        report("silent pay failed", "code" to code, "order" to orderNo, "msg" to msg)

    override fun onCancel(msg: String?) = report("silent pay canceled", "msg" to msg)

    private fun report(message: String, vararg pairs: Pair<String, Any?>) {
        val data = KibanaDataReportUtils.create()
        KibanaDataReportUtils.addData(data, *pairs)
        KibanaDataReportUtils.handleMessage(data, message)
    }
}
