package com.torvinor.module.ua

import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.common.ComboResponseCallback

/** Logs how the server took the user's marketing-agreement choice; nothing waits on it. */
internal class OnAcceptOperateCallback : ComboResponseCallback<Any>() {
    override fun onSuccess(response: Any?) {
        ComboLog.i("marketing agreement choice recorded")
    }

    override fun onFailure(errCode: Int, t: Throwable) {
        ComboLog.w("marketing agreement choice not recorded ($errCode)", t)
    }
}
