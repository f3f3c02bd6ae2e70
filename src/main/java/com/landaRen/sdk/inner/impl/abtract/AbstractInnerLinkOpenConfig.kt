/*
 * Base for configs that fetch a string through a subclass's doRequest and persist it under
 * configName in one shared private preferences file. request stores only non-null results. It then
 * notifies configApi with the stored value when that value is non-empty and the subclass opts in
 * through needNotify.
 */
package com.landaRen.sdk.inner.impl.abtract

import android.content.Context
import android.content.SharedPreferences

import com.torvinor.openapi.ComboApplication
import com.landaRen.sdk.inner.api.IConfigInnerInterface
import com.landaRen.sdk.inner.api.IInnerLinkConfigController
import com.landaRen.sdk.inner.localremote.delegate

abstract class AbstractInnerLinkOpenConfig(
    private val configName: String,
    private val configApi: IConfigInnerInterface
) : IInnerLinkConfigController {

    companion object {
        private val prefs: SharedPreferences = ComboApplication.getContext().getSharedPreferences("webView_inner_open_prefs", Context.MODE_PRIVATE)
    }

    private var config: String by prefs.delegate(configName, "")

    fun getConfigFromLocal(): String = config

    override fun request() {
        doRequest { requestConfig ->
            requestConfig?.run {
                config = this
            }
            // This tests the stored value, so with needNotify true a failed request still re-sends
            // the previously stored config.
            if (config.isNotEmpty() && needNotify()) {
                // 配置更新的时候需要通知
                configApi.notifyRequestResult(configName, config)
            }
        }
    }

    open fun needNotify(): Boolean = false

    abstract fun doRequest(result: (requestConfig: String?) -> Unit)
}
