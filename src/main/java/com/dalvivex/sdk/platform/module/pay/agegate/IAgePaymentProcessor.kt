package com.dalvivex.sdk.platform.module.pay.agegate

import com.landaRen.support.http.APIException

/** Where [PaymentAgeValidator.ageCheck] sends an order response. */
interface IAgePaymentProcessor {
    fun continuePaymentProcess()

    /** A minor needs a parent's consent by email (code 148); [payload] loads the ticket. */
    fun continueAgeGateNeedVPC(e: APIException, payload: String)

    /** Payment is restricted until a parent consents (code 149). */
    fun continueAgeGateRestrict(e: APIException, payload: String)

    fun continueErrorProcess(e: APIException)
}
