/*
 * Sends passport log output to three sinks: ComboLog lines, H5LogProxy event and alarm reports,
 * and the SDK's LogUtils when `PassportPlatformOSHandler.isEnableInternal()` is true. The report
 * methods start each map with a fixed tag and a log type, "p_info" or "p_error", then add the
 * caller's entries. The two-argument error overload wraps msg and path into a map and delegates to
 * the map overload. Every method first checks the optional RuntimeDirector `m__m`; when it reports
 * a redirect for that method's index (0 to 5), it forwards the arguments and returns without doing
 * the local work.
 */
package com.torvinor.module.passport.platform.os.utils

import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.passport.platform.os.PassportPlatformOSHandler
import com.torvinor.module.passport.platform.os.constant.PassportOSLogConst
import com.landaren.combo.trace.H5LogProxy
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

object PassportLogUtil {

    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * This is the default tag for LogUtils calls and the "passport_tag" value stamped on every H5
     * report.
     */
    const val TAG = "PassportOSLog"

    fun h5LogInfoReport(params: Map<String, Any>) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, params)
            return
        }

        val mutableMapOf =
            hashMapOf<String, Any>("passport_tag" to TAG, "passport_log_type" to "p_info")
        // Caller entries are added after the defaults, so a "passport_tag" or "passport_log_type"
        // key in params overrides them.
        mutableMapOf.putAll(params)
        H5LogProxy.recordEvent(mutableMapOf)
        d(params.toString())
    }

    fun h5LogErrorReport(msg: String, path: String) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, msg, path)
            return
        }

        h5LogErrorReport(hashMapOf("msg" to msg, "path" to path))
    }

    fun h5LogErrorReport(params: Map<String, Any>) {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(2, this, params)
            return
        }

        val mutableMapOf =
            hashMapOf<String, Any>("passport_tag" to TAG, "passport_log_type" to "p_error")

        mutableMapOf.putAll(params)

        // A missing or non-String msg becomes an empty message. The msg entry is then removed from
        // the extra fields because it is passed as the alarm's own message argument.
        val msg = params["msg"] as? String ?: ""
        mutableMapOf.remove("msg")
        // The alarm code is looked up by the string form of path. An absent path becomes "null",
        // and any unmapped path sends -1.
        H5LogProxy.alarm(
            PassportOSLogConst.tkCodeMap[params["path"].toString()] ?: -1,
            msg,
            mutableMapOf
        )
    }

    fun d(message: String?, throwable: Throwable? = null) {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            director.invocationDispatch(3, this, message, throwable)
            return
        }

        ComboLog.d(message, throwable)
    }

    fun i(
        message: String?,
        throwable: Throwable? = null,
        tag: String? = TAG,
        path: String? = null,
        module: Module = Module.Common
    ) {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            director.invocationDispatch(
                4,
                this,
                message,
                throwable,
                tag,
                path,
                module
            )
            return
        }

        // ComboLog always gets the entry; tag, path and module are used only by LogUtils.
        ComboLog.i(message, throwable)
        if (PassportPlatformOSHandler.isEnableInternal()) {
            LogUtils.i(message, throwable, tag, path, module)
        }
    }

    fun e(
        message: String? = null,
        throwable: Throwable? = null,
        tag: String? = TAG,
        path: String? = null,
        module: Module = Module.Common
    ) {
        val director = m__m
        if (director != null && director.isRedirect(5)) {
            director.invocationDispatch(
                5,
                this,
                message,
                throwable,
                tag,
                path,
                module
            )
            return
        }

        ComboLog.e(message, throwable)
        if (PassportPlatformOSHandler.isEnableInternal()) {
            LogUtils.e(message, throwable, tag, path, module)
        }
    }
}
