/*
 * Acknowledges a Google purchase as a cold Observable that emits true on success and fails with an
 * error otherwise. execute picks the report scene and checks the order, and callAck subscribes to
 * the GoogleAcknowledge reply before asking the agent to send it. Each outcome is reported through
 * dataReportClient before it reaches the subscriber. A risk exception held by riskFlow turns even
 * a successful reply into an error.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.impl

import com.landaRen.support.utils.LogUtils
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.common.utils.BusinessDataReportClient
import com.dalvivex.sdk.platform.common.utils.GoogleOrderUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.constants.PayRetryScene
import com.dalvivex.sdk.platform.constants.PayScene
import com.dalvivex.sdk.platform.constants.Scene
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleAcknowledge
import com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base.AbstractRiskFlow
import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

/**
 * 描述：消耗订单
 *
 */
class GoogleBillingAck(
    private val dataReportClient: BusinessDataReportClient,
    private val sceneContext: Scene,
    private val compositeSubscription: CompositeSubscription,
    private val riskFlow: AbstractRiskFlow,
) {

    /**
     * Nothing runs until the Observable is subscribed, and each new subscription repeats the start
     * report and the acknowledge call.
     */
    fun execute(
        agent: GoogleIABAgent,
        order: GoogleOrder
    ): Observable<Boolean> {
        return Observable.create { subscriber ->
            LogUtils.d("acknowledge start")
            // Scene.Pay reports under PayConsume, and any other scene reports under
            // PayRetryConsume, so a retry flow's acknowledgements are counted apart from a first
            // payment's.
            val googleScene = if (sceneContext == Scene.Pay) {
                PayScene.PayConsume.name
            } else {
                PayRetryScene.PayRetryConsume.name
            }
            dataReportClient.reportStarting(googleScene, "acknowledge start")
            // An order that fails isEnoughToAck never reaches the agent: it ends in onError rather
            // than emitting false, unlike OrderVerify's equivalent branch.
            if (GoogleOrderUtils.isEnoughToAck(order)) {
                callAck(order, googleScene, subscriber, agent)
            } else {
                val consumeFailException = OSException(OSTools.getString("consume fail"))
                dataReportClient.reportFailure(
                    googleScene, consumeFailException,
                    "Consuming order failed | parameter not enough"
                )
                subscriber.onError(consumeFailException)
            }
        }
    }

    /**
     * Bridges the GoogleAcknowledge reply stream into the outer subscriber, with every branch
     * ending in exactly one onNext(true) or onError.
     */
    private fun callAck(
        googleOrder: GoogleOrder,
        reportScene: String,
        subscriber: Subscriber<in Boolean?>,
        agent: GoogleIABAgent
    ) {
        val googleAcknowledge = GoogleAcknowledge(
            googleOrder.productType,
            googleOrder.purchaseToken
        )
        // The reply is handled on the io scheduler, so the report and subscriber callbacks below
        // run there, not on the thread that called ackConsume.
        val subscription =
            googleAcknowledge.ackConsumeResponse.observeOn(Schedulers.io())
                .subscribe(object : NoContextSubscriber<String>() {
                    override fun call(params: String?) {
                        // riskFlow is read when the reply arrives, not when execute ran, so a risk
                        // recorded meanwhile still blocks the success.
                        if (riskFlow.riskException == null) {
                            dataReportClient.reportSuccess(
                                reportScene,
                                "Consuming order succeed", params, googleOrder.purchaseToken
                            )
                            subscriber.onNext(true)
                        } else {
                            dataReportClient.reportFailure(
                                reportScene,
                                riskFlow.riskException,
                                "Consuming order has risk", googleOrder.purchaseToken
                            )
                            subscriber.onError(riskFlow.riskException)
                        }
                    }

                    override fun handleOnError(throwable: Throwable) {
                        // An OSException with code 8 is reported as already consumed and follows
                        // the same risk-or-success choice as a normal reply, with an empty string
                        // in place of the reply body.
                        if (throwable is OSException && throwable.code == 8) {
                            if (riskFlow.riskException == null) {
                                dataReportClient.reportSuccess(
                                    reportScene,
                                    "Consuming order succeed | already consumed", "",
                                    googleOrder.purchaseToken
                                )
                                subscriber.onNext(true)
                            } else {
                                dataReportClient.reportFailure(
                                    reportScene,
                                    riskFlow.riskException,
                                    "already consumed | has risk", googleOrder.purchaseToken
                                )
                                subscriber.onError(riskFlow.riskException)
                            }
                        } else {
                            // Any other error is reported with an empty message and passed to the
                            // subscriber unchanged.
                            dataReportClient.reportFailure(
                                reportScene, throwable, "",
                                googleOrder.purchaseToken
                            )
                            subscriber.onError(throwable);
                        }
                    }
                })
        // The subscription is tracked by compositeSubscription and attached before ackConsume is
        // invoked, so a reply emitted by that call already has a listener.
        compositeSubscription.add(subscription)
        agent.ackConsume(googleAcknowledge)
    }

}
