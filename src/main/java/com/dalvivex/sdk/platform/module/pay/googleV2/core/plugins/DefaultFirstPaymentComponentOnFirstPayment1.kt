package com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins

import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.entity.FirstPaymentEntity
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IFirstPaymentComponent

/** Hands the server's first-payment (reissue) answer, or its error, to the reissue step's callback. */
class DefaultFirstPaymentComponentOnFirstPayment1(
    private val callback: IFirstPaymentComponent.ICallback
) : NoContextSubscriber<FirstPaymentEntity>() {

    override fun call(t: FirstPaymentEntity) {
        callback.onSuccess(t)
    }

    override fun handleOnError(throwable: Throwable) {
        callback.onError(throwable)
    }
}
