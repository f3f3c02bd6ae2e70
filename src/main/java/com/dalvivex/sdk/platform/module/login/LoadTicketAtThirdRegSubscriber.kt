/*
 * Receives the response of a ticket request made during third-party registration and passes it,
 * with the headers, to AgeValidator.ageCheckTicket. If the check lets login go on, the presenter
 * resumes with the payload captured at construction and the same response. If the check produces
 * an error, that error goes to this subscriber's onError.
 */
package com.dalvivex.sdk.platform.module.login

import com.landaren.combo.common.BaseResponse
import com.dalvivex.sdk.platform.common.http.AgeGateLoginProgressSubscriber
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginTicketProcessor
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import okhttp3.Headers

class LoadTicketAtThirdRegSubscriber(
    private val presenter: FlexibleLoginPresenter<*, *>,
    private val payload: String
) : AgeGateLoginProgressSubscriber<AgeTicketEntity>() {

    override fun call0(t: BaseResponse<AgeTicketEntity>, headers: Headers) {
        AgeValidator.ageCheckTicket(
            headers = headers,
            baseResponse = t,
            ageLoginTicketProcessor = object : IAgeLoginTicketProcessor {
                override fun continueLoginTicketProcess() {
                    presenter.onLoadTicketAtThirdRegContinue(payload, t)
                }

                override fun continueErrorProcess(e: Throwable) {
                    onError(e)
                }

            })
    }

    override fun handleOnError(t: Throwable) {
        super.handleOnError(t)
        // Runs after the base error handling, so the age-gate trace is recorded for every error
        // that reaches this method.
        MDKOSTracker.traceAgeGate(2, 13)
    }

}
