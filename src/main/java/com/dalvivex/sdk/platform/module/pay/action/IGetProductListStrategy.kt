package com.dalvivex.sdk.platform.module.pay.action

/** A request for store prices, run by the pay proxy. */
interface IGetProductListStrategy {
    fun execute()
}
