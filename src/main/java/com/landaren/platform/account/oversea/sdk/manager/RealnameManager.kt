package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback

/**
 * Runs the Vietnamese real-name step of a sign-in: the real-name page, which the host's web layer
 * opens (opener), gets the action ticket from the x-rpc-real_name header.
 */
object RealnameManager {
    /** Opens the real-name page for a ticket; set by the host's web layer. */
    var opener: ((actionTicket: String, callback: IVNRealnameCallback) -> Unit)? = null

    /** onFinished after the page reports success; onFailed when it closes (its code) or cannot open (-20108). */
    fun startVietnamRealName(actionTicket: String, onFinished: () -> Unit, onFailed: (AccountException) -> Unit) {
        val open = opener ?: run {
            onFailed(AccountSystemException(-20108, "no real-name page host"))
            return
        }
        open(actionTicket, object : IVNRealnameCallback {
            override fun onSuccess() = onFinished()

            override fun onClose(code: Int) = onFailed(AccountSystemException(code, "real-name page closed"))
        })
    }
}
