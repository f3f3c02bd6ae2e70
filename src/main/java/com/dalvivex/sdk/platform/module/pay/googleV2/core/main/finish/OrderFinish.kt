/*
 * Finishes a Google purchase as a serial Rx chain: receipt verification first, a first-payment
 * step only when verification emits false, and the billing acknowledgement only when either
 * earlier step emits true. Each step gets this flow object, and destroy clears the subscription
 * container handed to the acknowledgement step.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish

import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IFirstPaymentComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.IVerifyReceiptComponent
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base.AbstractRiskFlow
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.impl.GoogleBillingAck
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.impl.OrderFirstPayment
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.impl.OrderVerify
import rx.Observable
import rx.subscriptions.CompositeSubscription

class OrderFinish(
    private val dataReportClient: BusinessDataReportClient,
    private val sceneContext: Scene,
    private val externalVerifyReceipt: IVerifyReceiptComponent,
    private val externalFirstPayment: IFirstPaymentComponent
) : AbstractRiskFlow() {

    /**
     * RxJava's clear() unsubscribes its contents but leaves the container usable, so this instance
     * can still run later chains after destroy.
     */
    private val compositeSubscription = CompositeSubscription()

    /**
     * silent is passed only to the verification step.
     */
    fun selectFinish(
        agent: GoogleIABAgent,
        order: GoogleOrder,
        silent: Boolean
    ): Observable<Boolean> {
        return serialFinish(agent, order, silent)
    }

    private fun serialFinish(
        agent: GoogleIABAgent,
        googleOrder: GoogleOrder,
        silent: Boolean
    ): Observable<Boolean> {
        // Nothing runs until subscribed; e.g. verify false then first payment true reaches the
        // acknowledgement, while verify false then first payment false emits false without it.
        return OrderVerify(externalVerifyReceipt, dataReportClient, sceneContext, this)
            .execute(googleOrder, silent) // step 1
            .flatMap { isValid ->
                if (!isValid) {
                    OrderFirstPayment(externalFirstPayment, dataReportClient, sceneContext, this)
                        .execute(googleOrder, agent) // step 2
                } else Observable.just(isValid)
            }.flatMap { isSucceed ->
                if (isSucceed) {
                    GoogleBillingAck(dataReportClient, sceneContext, compositeSubscription, this)
                        .execute(agent, googleOrder) // step 3
                } else Observable.just(isSucceed)
            }

    }

    override fun destroy() {
        compositeSubscription.clear()
    }
}
