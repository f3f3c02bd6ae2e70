/*
 * Sends the parent email update and reacts to its result. Responses and headers go to
 * PaymentAgeValidator.ageCheckTicket, which calls back to continue or to fail. On continue the
 * resend screen opens with the returned email and cooldown, and the email screen closes. The
 * subscription is held in compositeSubscription.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.needvpc

import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.dalvivex.sdk.platform.common.http.AgeGatePaymentProgressSubscribe
import com.dalvivex.sdk.platform.common.mvp.BaseMvpPresenter
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.module.pay.agegate.IAgePaymentTicketProcess
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.router.MDKOSRouter
import okhttp3.Headers

class AgeEmailInputPresenter(activity: AgeEmailInputActivity) :
    BaseMvpPresenter<AgeEmailInputActivity, AgeEmailInputModel>(activity, AgeEmailInputModel()) {

    fun ageUpdateTicket(ticketId:String, parentEmail: String?, payload:String) {
        compositeSubscription.add(mModel.ageUpdateTicket(ticketId, parentEmail)
            ?.subscribe(object: AgeGatePaymentProgressSubscribe<AgeTicketEntity>() {

                override fun call0(
                    t: BaseResponse<AgeTicketEntity>,
                    headers: Headers
                ) {
                    PaymentAgeValidator.ageCheckTicket(headers, t, object: IAgePaymentTicketProcess {
                        override fun continuePaymentTicketProcess() {
                            onUpdateTicketContinue(t, headers, ticketId)
                        }

                        // Failures reported by the validator go back through this subscriber's own
                        // onError path.
                        override fun continueErrorProcess(e: Throwable) {
                            onError(e)
                        }
                    })
                }

                override fun handleOnError(t: Throwable) {
                    super.handleOnError(t)
                    // Any APIException except code -4205 closes the screen and ends the flow; code
                    // -4205 and other errors leave the email screen open after the base handling.
                    if (t is APIException && t.code != -4205) {
                        mActivity.sdkActivity.finish()
                        PaymentAgeValidator.endAgeGateFlow()
                    }
                }
            }))
    }

    internal fun onUpdateTicketContinue(result: BaseResponse<AgeTicketEntity>, headers: Headers,
                                        ticketId: String) {
        val entity = result.data as AgeTicketEntity
        // A missing parentEmail or coolDown reaches the resend screen as an empty string or 0.
        MDKOSRouter.goToAgeGateVPCEmailResend(ticketId, entity.parentEmail ?: "",
            entity.coolDown ?: 0)
        // The email screen closes only after the route call, so the resend screen replaces it.
        mActivity.sdkActivity.finish()
    }
}
