/*
 * Keeps one shared OrderRetry, created on first use, whose retry call forwards to its own
 * OrderRetryAdapter to finish orders.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.retry

/**
 *  发货失败 重试入口
 */
public class OrderRetry private constructor() {

    private val adapter = OrderRetryAdapter()

    public fun retry() {
        adapter.finishOrder()
    }

    companion object {

        val INSTANCE: OrderRetry = OrderRetryHolder.holder

    }

    object OrderRetryHolder {
        val holder = OrderRetry()
    }

}
