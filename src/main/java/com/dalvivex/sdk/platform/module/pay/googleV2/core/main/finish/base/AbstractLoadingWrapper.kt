/*
 * Shows and hides a loading toast tied to the activity current at showLoading time; dismissLoading
 * does nothing unless a showLoading call has captured an activity.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base

import android.app.Activity
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.OSTools

/**
 * ﹝Observable﹞的加载提示组件扩展
 */
abstract class AbstractLoadingWrapper {

    /**
     * Overwritten on each showLoading, even when it returns early, so dismissLoading checks that
     * same activity.
     */
    private var mActivity: Activity? = null

    /**
     * 显示加载提示
     */
    fun showLoading() {
        mActivity = ComboApplication.getCurrentActivity()
        if (mActivity == null || mActivity!!.isFinishing) {
            LogUtils.d("---> OverSeaProgressSubscriber illegalStatus $mActivity")
            return
        }
        ReplaceableUIManager.showToastWithLoading(OSTools.getString("loading"))
    }

    /**
     * 关闭加载提示
     */
    fun dismissLoading() {
        mActivity?.let {
            if (!it.isFinishing) {
                ReplaceableUIManager.closeToastWithLoading()
            }
        }
    }

}
