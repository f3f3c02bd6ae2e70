/*
 * Drives the parent-consent request. The activity calls requestParentConsent, and the model's
 * Observable is subscribed with a nested subscriber that is added to compositeSubscription. A
 * successful response is passed with its headers to PaymentAgeValidator.ageCheckTicket. If the
 * ticket check continues, the activity starts its timer with COOL_DOWN. If it fails, the error is
 * handed back to the subscriber's onError.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.restrict

import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.dalvivex.sdk.platform.common.http.AgeGateLoginProgressSubscriber
import com.dalvivex.sdk.platform.common.mvp.BaseMvpPresenter
import com.dalvivex.sdk.platform.module.pay.agegate.IAgePaymentTicketProcess
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import okhttp3.Headers

class AgeParentConsentPresenter(activity: AgeParentConsentActivity): BaseMvpPresenter<AgeParentConsentActivity, AgeParentConsentModel>(activity,AgeParentConsentModel()){

    /**
     * Passed unchanged to the layout's startTiming.
     */
    val COOL_DOWN = 60

    fun requestParentConsent(ticketId:String){
        compositeSubscription.add(mModel.ageRequestParentConsent(ticketId).subscribe(RequestParentConsentSubscriber(this)))
    }

    class RequestParentConsentSubscriber(private val presenter: AgeParentConsentPresenter): AgeGateLoginProgressSubscriber<Any>(){
        override fun call0(t: BaseResponse<Any>, headers: Headers) {
            PaymentAgeValidator.ageCheckTicket(headers, t, TicketProcess(this))
        }

        override fun handleOnError(t: Throwable?) {
            super.handleOnError(t);
            // API errors other than -4203 close the page and end the age-gate flow
            if(t is APIException && t.code != -4203){
                presenter.mActivity.sdkActivity.finish();
                PaymentAgeValidator.endAgeGateFlow();
            }
        }

        /**
         * Keeps the subscriber so the presenter and its activity can be reached from the
         * validator's callbacks.
         */
        class TicketProcess(private val subscriber: RequestParentConsentSubscriber): IAgePaymentTicketProcess {
            override fun continuePaymentTicketProcess() {
                subscriber.presenter.mActivity.startTiming(subscriber.presenter.COOL_DOWN)
            }

            override fun continueErrorProcess(e: Throwable) {
                subscriber.onError(e)
            }

        }

    }
}
