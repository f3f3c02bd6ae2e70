/*
 * Handles the create-order HTTP response. It runs the age check on the response body and headers,
 * then reports the result to the component callback. Age-gate outcomes also load a ticket for the
 * pay model.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.plugins

import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.dalvivex.sdk.platform.common.http.AgeGatePaymentNoContextSubscribe
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.agegate.IAgePaymentProcessor
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.googleV2.core.ICreateOrderComponent
import okhttp3.Headers

public class DefaultCreateOrderComponentOnCreateOrder1(
    private val callback: ICreateOrderComponent.ICallback,
    private val payModel: PayModel
) : AgeGatePaymentNoContextSubscribe<CreateOrderEntity>() {
    override fun call0(t: BaseResponse<CreateOrderEntity>, headers: Headers) {
        PaymentAgeValidator.ageCheck(headers, t, object : IAgePaymentProcessor {
            // Both age-gate branches first report the error through onError, then call loadTicket
            // with the error code and payload, so the callback sees the failure before the ticket
            // loads.
            override fun continueAgeGateRestrict(e: APIException, payload: String) {
                onError(e)
                PaymentAgeValidator.loadTicket(payModel, e.code, payload)
            }

            override fun continueAgeGateNeedVPC(e: APIException, payload: String) {
                onError(e)
                PaymentAgeValidator.loadTicket(payModel, e.code, payload)
            }

            override fun continuePaymentProcess() {
                // The non-null assertion throws if the response has no data. Success always passes
                // an empty extra map.
                callback.onSuccess(emptyMap(), t.data!!)
            }


            override fun continueErrorProcess(e: APIException) {
                onError(e)
            }

        })
    }

    override fun onError(t: Throwable) {
        callback.onError(emptyMap(), t)
    }

}
