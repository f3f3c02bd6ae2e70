/*
 * Shows the agreement screen as a full-screen activity whose content is a ProtocolLayout built in
 * code. The theme is set in onCreate before super.onCreate when the client type is 8, and in
 * onCreateSafe otherwise, so either way it is applied once. Saving and restoring state toggle a
 * companion flag that every instance of this activity shares.
 */
package com.torvinor.module.ua

import android.os.Bundle
import com.torvinor.module.ua.view.ProtocolLayout
import com.torvinor.support.base.BaseUIEventActivity
import com.landaren.combo.info.SDKInfo
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class ProtocolActivity : BaseUIEventActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        m__m?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(0, this, savedInstanceState)
                return
            }
        }
        // For client type 8, the theme is applied before super.onCreate, and
        // overridePendingTransition(0, 0) turns off the opening animation.
        if (SDKInfo.clientType == 8) {
            setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
            overridePendingTransition(0, 0)
        }
        super.onCreate(savedInstanceState)
    }

    /*
     * 客户端类型为 8 时主题已在 onCreate 中设置
     * */
    override fun onCreateSafe(savedInstanceState: Bundle?) {
        m__m?.let {
            if (it.isRedirect(1)) {
                it.invocationDispatch(1, this, savedInstanceState)
                return
            }
        }
        if (SDKInfo.clientType != 8) {
            setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        }
        super.onCreateSafe(savedInstanceState)
        // The layout is constructed directly with this activity as its context.
        setContentView(ProtocolLayout(this))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        m__m?.let {
            if (it.isRedirect(2)) {
                it.invocationDispatch(2, this, outState)
                return
            }
        }
        super.onSaveInstanceState(outState)
        // Because the flag lives in the companion, it stays true after any instance saves state
        // until some instance restores.
        isOnSaveInstance = true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        m__m?.let {
            if (it.isRedirect(3)) {
                it.invocationDispatch(3, this, savedInstanceState)
                return
            }
        }
        super.onRestoreInstanceState(savedInstanceState)
        isOnSaveInstance = false
    }

    companion object {
        /**
         * The value is process-wide rather than per activity.
         */
        var  /*当前页面是否已经调起过onSaveInstance*/isOnSaveInstance = false

        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
