package com.dalvivex.sdk.platform.module.pay.agegate

/** How an age-ticket answer goes on after PaymentAgeValidator.ageCheckTicket. */
interface IAgePaymentTicketProcess {
    /** The ticket call succeeded. */
    fun continuePaymentTicketProcess()

    fun continueErrorProcess(e: Throwable)
}
