/*
 * Reports the stages of opening activity pages inside the app to ComboTracker, tagging each event
 * with the stage ordinal, the role id and the account type and id. The before-open trace logs at
 * once with the check and AB results. The load-start, load-finish and close traces read
 * activity_id from the page URL's query and, only when it is present, gather memory figures and
 * log from a coroutine on Dispatchers.IO in a lazily created main scope. As in
 * LinkInnerOpenManager, each member first defers to m__m when it is set and its index is
 * redirected.
 */
package com.landaRen.sdk.inner

import android.net.Uri
import com.landaRen.sdk.inner.utils.MemTools
import com.landaRen.sdk.webview.common.utils.LogUtils
import com.landaren.combo.MHYCombo
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.tracer.ComboTracker
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object WebViewActivityTracker {
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * These keys name the entries of the otherParams map sent with each event.
     */
    const val PARAMS_CHECK_RESULT : String      = "result"
    const val PARAMS_AB_RESULT : String         = "ab_result"
    const val PARAMS_HEAP_MEM : String          = "heap_mem"
    const val PARAMS_SYS_MEM : String           = "sys_mem"
    const val PARAMS_WEBVIEW_ID : String        = "webview_id"
    const val PARAMS_ACTIVITY_ID : String       = "activity_id"

    private val mainScopeDelegate = lazy { MainScope() }
    private val mainScope: CoroutineScope
        get() {
            val rd = m__m
            return if (rd != null && rd.isRedirect(0)) {
                rd.invocationDispatch(0, this, ArrayHelper.EMPTY) as CoroutineScope
            } else {
                mainScopeDelegate.value
            }
        }

    fun traceActivityPageBeforeOpen(activityId: String?, checkResult: Boolean, abResult: Boolean) {
        val rd = m__m
        if (rd != null && rd.isRedirect(1)) {
            rd.invocationDispatch(1, this, activityId, checkResult, abResult)
            return
        }

        val params = hashMapOf<String, Any?>()
        // A null id is stored as an empty string here, whereas hashMap() passes activityId through
        // unchanged.
        params[PARAMS_ACTIVITY_ID] = activityId ?: ""
        params[PARAMS_CHECK_RESULT] = checkResult
        params[PARAMS_AB_RESULT] = abResult

        log(ActivityInnerOpenStage.STAGE_BEFORE_INNER_OPEN, params)
    }

    fun traceActivityPageLoadStart(url: String?, webViewLaunchId: String?) {
        val rd = m__m
        if (rd != null && rd.isRedirect(2)) {
            rd.invocationDispatch(2, this, url, webViewLaunchId)
            return
        }

        // A null or empty URL, or one without activity_id, produces no event at all.
        if (url.isNullOrEmpty()) {
            return
        }

        val activityId = getOpenActivityPage(url)
        if (activityId.isNullOrEmpty()) {
            return
        }

        safeLogInIOThread(ActivityInnerOpenStage.STAGE_USE_INNER_OPEN, webViewLaunchId, activityId)

    }

    fun traceActivityPageLoadFinish(url: String?, webViewLaunchId: String?) {
        val rd = m__m
        if (rd != null && rd.isRedirect(3)) {
            rd.invocationDispatch(3, this, url, webViewLaunchId)
            return
        }

        if (url.isNullOrEmpty()) {
            return
        }

        val activityId = getOpenActivityPage(url)
        if (activityId.isNullOrEmpty()) {
            return
        }

        safeLogInIOThread(
            ActivityInnerOpenStage.STAGE_USE_INNER_OPEN_SUCCESS,
            webViewLaunchId,
            activityId
        )
    }

    fun traceActivityPageClose(url: String?, webViewLaunchId: String?) {

        val rd = m__m
        if (rd != null && rd.isRedirect(4)) {
            rd.invocationDispatch(4, this, url, webViewLaunchId)
            return
        }

        if (url.isNullOrEmpty()) {
            return
        }

        val activityId = getOpenActivityPage(url)
        if (activityId.isNullOrEmpty()) {
            return
        }

        safeLogInIOThread(ActivityInnerOpenStage.STAGE_ACT_PAGE_CLOSE, webViewLaunchId, activityId)
    }

    internal fun hashMap(
        webViewLaunchId: String?,
        activityId: String?
    ): HashMap<String, Any?> {
        val rd = m__m
        if (rd != null && rd.isRedirect(5)) {
            return rd.invocationDispatch(
                5,
                this,
                webViewLaunchId,
                activityId
            ) as HashMap<String, Any?>
        }

        val appMemInfo = MemTools.getAppMemInfo()

        val sysMemInfo = MemTools.getSysMemInfo()

        /**
         * 应用运行分配最大内存（M） - 已使用 Java 堆 =》 即应用剩余内存
         */
        val single = Runtime.getRuntime().maxMemory() / 1048576
        // -1 means unknown, used when javaHeap is -1 or the maximum heap rounds down to 0 MB.
        // Example: maxMemory 536870912 bytes gives single 512, and with javaHeap 200 the result is
        // 312.
        val heapMem = if (appMemInfo.javaHeap != -1L && single > 0) {
            single - appMemInfo.javaHeap
        } else {
            -1
        }

        /**
         * 整机可用内存 - 低内存阈值，得到整机可用
         */
        val sysMem =
            if (sysMemInfo.sysAvailMem != -1 && sysMemInfo.lowMemRuntimeMemLimit != -1) {
                // Example: available 3000 and threshold 500 give 2500. When available memory is
                // below the threshold the result is negative, and when either input is -1 the
                // value is -1.
                sysMemInfo.sysAvailMem - sysMemInfo.lowMemRuntimeMemLimit
            } else {
                -1
            }

        // A null webViewLaunchId is sent as an empty string; activity_id is kept as passed.
        return hashMapOf(
            PARAMS_HEAP_MEM to heapMem,
            PARAMS_SYS_MEM to sysMem,
            PARAMS_WEBVIEW_ID to (webViewLaunchId ?: ""),
            PARAMS_ACTIVITY_ID to activityId
        )
    }

    private fun getOpenActivityPage(url: String?): String? {
        val rd = m__m
        if (rd != null && rd.isRedirect(6)) {
            return rd.invocationDispatch(6, this, url) as String?
        }

        var activityId: String?
        try {
            // getQueryParameter throws for opaque URIs such as mailto:x. The catch turns that case
            // into null, which callers treat as no activity.
            val linkData = Uri.parse(url)
            activityId = linkData.getQueryParameter("activity_id")
        } catch (e: Exception) {
            activityId = null
        }
        return activityId
    }

    /**
     * safe log
     */
    private fun safeLogInIOThread(
        actPageStage: ActivityInnerOpenStage,
        webViewLaunchId: String?,
        activityId: String?
    ) {
        val rd = m__m
        if (rd != null && rd.isRedirect(7)) {
            rd.invocationDispatch(7, this, actPageStage, webViewLaunchId, activityId)
            return
        }

        try {
            // Runs on IO because hashMap() reads memory stats. This try covers launch;
            // exceptions thrown inside the coroutine body are caught by the inner try.
            mainScope.launch(Dispatchers.IO) {
                try {
                    // Memory is sampled when the coroutine runs on the IO thread, not at the
                    // moment the trace method was called.
                    log(actPageStage, hashMap(webViewLaunchId, activityId))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    LogUtils.e("safeLogInIOThread Exception=${ex.message}")
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            LogUtils.e("safeLogInIOThread Exception=${ex.message}")
        }
    }

    /**
     * 执行日志
     */
    internal fun log(
        stage: ActivityInnerOpenStage,
        params: HashMap<String, Any?>
    ) {

        val rd = m__m
        if (rd != null && rd.isRedirect(8)) {
            rd.invocationDispatch(8, this, stage, params)
            return
        }

        // Only the stage's ordinal reaches the event, so reordering the ActivityInnerOpenStage
        // constants changes the reported values.
        val event = WebViewActivityPageEvent(
            stage.ordinal
        )

        // roleId is read without a null guard. The account module is reached through safe calls,
        // and a missing type or id is sent as an empty string.
        val userId = ComboInternal.accountChannelInternal().roleId

        val accountType = MHYCombo.accountModule()?.accountType
        val accountId = MHYCombo.accountModule()?.accountId

        ComboTracker.log(
            event = event,
            userId = userId,
            accountType = accountType ?: "",
            accountId = accountId ?: "",
            otherParams = params
        )

    }

}
