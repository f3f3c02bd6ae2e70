package com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins

import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.entity.PayVerifyEntity
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IVerifyReceiptComponent

/** Hands the server's verify answer (or its error) to the verify step's callback. */
class DefaultVerifyReceiptComponentOnVerifyReceipt1(
    private val callback: IVerifyReceiptComponent.ICallback
) : NoContextSubscriber<PayVerifyEntity>() {

    override fun call(t: PayVerifyEntity) {
        callback.onSuccess(t)
    }

    override fun handleOnError(throwable: Throwable) {
        callback.onError(throwable)
    }
}
