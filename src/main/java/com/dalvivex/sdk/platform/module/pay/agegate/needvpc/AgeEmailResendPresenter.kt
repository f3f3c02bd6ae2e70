/*
 * Sends the activity's resend request and turns the reply into screen changes. The model's
 * Observable is subscribed with an AgeGateLoginProgressSubscriber, and the subscription is added
 * to compositeSubscription. A response goes with its headers to
 * PaymentAgeValidator.ageCheckTicket. That call either continues the process by restarting the
 * activity's countdown with COOL_DOWN, or reports a throwable that is fed back into the
 * subscriber's error handling.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.needvpc

import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.dalvivex.sdk.platform.common.http.AgeGateLoginProgressSubscriber
import com.dalvivex.sdk.platform.common.mvp.BaseMvpPresenter
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.module.pay.agegate.IAgePaymentTicketProcess
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import okhttp3.Headers

class AgeEmailResendPresenter constructor(activity: AgeEmailResendActivity) :
    BaseMvpPresenter<AgeEmailResendActivity, AgeEmailResendModel>(activity, AgeEmailResendModel()) {
    @JvmField
    val COOL_DOWN = 60

    fun ageEmailResend(ticketId: String) {
        val ageEmailResend = mModel.ageResendEmail(ticketId)
        val sub = object : AgeGateLoginProgressSubscriber<AgeTicketEntity>() {

            override fun call0(baseResponse: BaseResponse<AgeTicketEntity>, headers: Headers) {
                PaymentAgeValidator.ageCheckTicket(headers, baseResponse, object : IAgePaymentTicketProcess {
                    override fun continuePaymentTicketProcess() {
                        this@AgeEmailResendPresenter.mActivity.startTiming(this@AgeEmailResendPresenter.COOL_DOWN)
                    }

                    override fun continueErrorProcess(throwable: Throwable) {
                        // Validator errors are routed into this subscriber's own onError, the same
                        // entry point that request failures use.
                        onError(throwable)
                    }
                })
            }

            override fun handleOnError(e: Throwable?) {
                super.handleOnError(e)
                // Errors that are not APIException get only the base handling and leave the screen
                // open.
                if (e is APIException) {
                    // Any API error other than -4203 closes the age gate flow
                    if (e.code != -4203) {
                        this@AgeEmailResendPresenter.mActivity.sdkActivity.finish()
                        PaymentAgeValidator.endAgeGateFlow()
                    }
                }
            }
        }
        val subscription = ageEmailResend.subscribe(sub)
        compositeSubscription.add(subscription)
    }
}
