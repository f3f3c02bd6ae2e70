package com.landaren.combo.framework

import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog

/**
 * Events the SDK pushes to the game outside any call (safe area changed, notification setting
 * changed, web view closed, ...). They go to a registered sink, else to the game's callback under
 * the event name.
 */
object InvokeNotify {

    @Volatile
    var sink: ((event: String, data: String) -> Unit)? = null

    fun notify(event: String, data: String?) {
        ComboLog.d("notify $event: $data")
        val target = sink
        if (target != null) {
            target(event, data ?: "")
        } else {
            SDKConfig.instance.callback?.onResult(event, data ?: "")
        }
    }
}
