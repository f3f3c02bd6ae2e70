package com.dalvivex.sdk.platform.module.pay.google.core

import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.OrderFinish
import com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins.DefaultFirstPaymentComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins.DefaultVerifyReceiptComponent
import com.landaRen.support.http.APIException
import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers

/**
 * The legacy client's last step: verify the receipt, reissue it if the server has no order for it,
 * then consume it at the store (the default components, the same steps as the component client).
 * Emits the server's order number; a delivered or risk-rejected order leaves the local order table.
 */
internal class FinishOrderOnSubscribe(
    private val client: GooglePayClient,
    private val agent: GoogleIABAgent,
    private val googleOrder: GoogleOrder
) : Observable.OnSubscribe<String> {

    override fun call(subscriber: Subscriber<in String>) {
        OrderFinish(client.dataReportClient, Scene.Pay, DefaultVerifyReceiptComponent(), DefaultFirstPaymentComponent())
            .selectFinish(agent, googleOrder, false)
            .observeOn(Schedulers.io())
            .subscribe(object : NoContextSubscriber<Boolean>() {
                override fun call(result: Boolean) {
                    if (result) {
                        client.update(googleOrder)
                        subscriber.onNext(googleOrder.orderNo)
                    } else {
                        subscriber.onError(OSException(OSTools.getString("finish order fail")))
                    }
                }

                override fun handleOnError(throwable: Throwable?) {
                    if (throwable is APIException && throwable.isSpecificRisk) client.update(googleOrder)
                    subscriber.onError(throwable)
                }
            })
    }
}
