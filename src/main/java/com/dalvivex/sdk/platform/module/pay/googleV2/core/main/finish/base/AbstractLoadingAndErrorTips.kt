/*
 * Adds one error entry point on top of the loading helpers: showErrorTips maps the failure type to
 * a localized toast on the main thread and then logs the throwable. While interruptEnabled is
 * true, nothing is shown or logged.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.net.rxadapter.HttpException
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * ﹝Observable﹞的加载和错误提示组件扩展
 */
abstract class AbstractLoadingAndErrorTips: AbstractLoadingWrapper() {

    /**
     * Check the enable state of the interrupt. When this value is true,
     * the error message popup will not be displayed.
     */
    var interruptEnabled: Boolean = false

    /**
     * Bound to the main looper so showErrorTips may be called from any thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * 错误统一提示
     */
    fun showErrorTips(e: Throwable) {
        // Checked at call time, not when the posted runnable runs, so setting the flag just after
        // the call still lets that toast appear.
        if (interruptEnabled) {
            // 中断了当前流程不需要再弹出toast提示
            return
        }
        mainHandler.post(object : Runnable {
            override fun run() {
                // Resolved on every call; the unknown-host tip is also the fallback for unmatched
                // errors and for an APIException with an empty describe.
                val unknownHostTip = MultiLangManager.getString("http_unknow_host")
                val timeOutTip = MultiLangManager.getString("http_time_out")
                when (e) {
                    is APIException -> {
                        // show the server's description, or a generic tip if it is empty
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (TextUtils.isEmpty(e.describe)) {
                                ReplaceableUIManager.showToast(
                                    unknownHostTip
                                )
                            } else {
                                ReplaceableUIManager.showToast(
                                    e.describe
                                )
                            }
                        }, 200)
                        // Runs before the delayed toast appears and logs only the message; the
                        // throwable itself is logged by the warning below.
                        LogUtils.e("http error ${e.message}")
                    }
                    is HttpException -> {
                        when {
                            // 429 is matched first because it would otherwise fall into the 4xx
                            // branch; e.g. 404 gives the 4xx text plus "(404)", 503 the 5xx text
                            // plus "(503)", and 302 the unknown-host tip.
                            e.code() == 429 -> {
                                ReplaceableUIManager.showToast(MultiLangManager.getString("status_code_429"))
                            }
                            e.code().toString().startsWith("4") -> {
                                ReplaceableUIManager.showToast(MultiLangManager.getString("status_code_4xx") + "(" + e.code() + ")")
                            }
                            e.code().toString().startsWith("5") -> {
                                ReplaceableUIManager.showToast(MultiLangManager.getString("status_code_5xx") + "(" + e.code() + ")")
                            }
                            else -> {
                                ReplaceableUIManager.showToast(unknownHostTip)
                            }
                        }
                    }
                    is UnknownHostException -> {
                        ReplaceableUIManager.showToast(unknownHostTip)
                    }
                    is SocketTimeoutException -> {
                        ReplaceableUIManager.showToast(timeOutTip)
                    }
                    is ConnectException -> {
                        ReplaceableUIManager.showToast(unknownHostTip)
                    }
                    else -> {
                        ReplaceableUIManager.showToast(unknownHostTip)
                    }
                }
                // Reached after every branch, so each error is logged once.
                LogUtils.w(e)
            }
        })
    }

}
