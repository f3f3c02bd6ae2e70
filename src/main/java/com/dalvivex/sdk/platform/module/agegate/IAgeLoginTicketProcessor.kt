package com.dalvivex.sdk.platform.module.agegate

/** Where [AgeValidator.ageCheckTicket] sends an age ticket response of the login flow. */
interface IAgeLoginTicketProcessor {
    fun continueLoginTicketProcess()

    fun continueErrorProcess(e: Throwable)
}
