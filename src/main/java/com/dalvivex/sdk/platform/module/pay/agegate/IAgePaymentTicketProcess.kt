package com.dalvivex.sdk.platform.module.pay.agegate

/** Where [PaymentAgeValidator.ageCheckTicket] sends an age ticket response of the pay flow. */
interface IAgePaymentTicketProcess {
    fun continuePaymentTicketProcess()

    fun continueErrorProcess(e: Throwable)
}
