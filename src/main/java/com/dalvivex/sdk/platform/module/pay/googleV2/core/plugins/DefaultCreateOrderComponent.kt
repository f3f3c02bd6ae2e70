package com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins

import com.dalvivex.sdk.platform.common.utils.CountryUtils
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.googleV2.core.ICreateOrderComponent
import com.torvinor.forMDKOS.data.PayData
import java.io.Serializable

/**
 * Creates the order on the SDK's own order server (createOrderV2), age gate included: the answer
 * goes through DefaultCreateOrderComponentOnCreateOrder1, which asks for the age ticket when the
 * server says the payer is a minor.
 */
class DefaultCreateOrderComponent : ICreateOrderComponent, Serializable {

    override fun onCreateOrder(
        headers: Map<String, String>,
        data: PayData,
        callback: ICreateOrderComponent.ICallback
    ) {
        val payModel = PayModel()
        val params = payModel.getCreateOrderParams(
            CountryUtils.getCountry() ?: "CHN",
            data.orderId,
            PayPlat.GooglePlay.displayName,
            "",
            data.currency,
            data.amount,
            data.gameProductId,
            data.productName,
            data.encodeOrder,
            data.goodsPlat,
            data.bizMeta,
            data.expand
        )
        payModel.createOrder(params).subscribe(DefaultCreateOrderComponentOnCreateOrder1(callback, payModel))
    }
}
