package com.dalvivex.sdk.platform.common.http

import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity

/**
 * Progress subscriber for answers that carry an account (login, reactivation): an answer without
 * an account or token is shown as a bad reply, a complete one goes to [call0].
 */
abstract class PhoneLoginEntityProgressSubscriber : OverSeaProgressSubscriber<PhoneLoginEntity>() {

    abstract fun call0(t: PhoneLoginEntity)

    override fun call(t: PhoneLoginEntity?) {
        val account = t?.account
        if (t == null || account == null || account.uid.isNullOrEmpty() || account.token.isNullOrEmpty()) {
            showToast(OSTools.getString("network_json_error"))
            return
        }
        call0(t)
    }
}
