package com.dalvivex.sdk.platform.module.pay.agegate

import com.landaRen.support.http.APIException

/** How a create-order answer goes on after the payment age check (see PaymentAgeValidator.ageCheck). */
interface IAgePaymentProcessor {
    /** The server took the order. */
    fun continuePaymentProcess()

    /** The payer is a minor whose parent must consent (code 148); [payload] loads the age ticket. */
    fun continueAgeGateNeedVPC(e: APIException, payload: String)

    /** The payer is a minor whose payments are restricted (code 149); [payload] loads the age ticket. */
    fun continueAgeGateRestrict(e: APIException, payload: String)

    /** Any other server error. */
    fun continueErrorProcess(e: APIException)
}
