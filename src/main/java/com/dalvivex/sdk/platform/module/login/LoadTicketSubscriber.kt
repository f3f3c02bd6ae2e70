/*
 * Checks the ticket response of the regular login flow with AgeValidator.ageCheckTicket, and
 * resumes the presenter through onLoadTicketContinue with the stored payload when the check
 * passes. Errors from the check go to onError. handleOnError runs the base handling, records an
 * age-gate trace and then cleans up according to the error and the presenter type.
 */
package com.dalvivex.sdk.platform.module.login

import com.landaren.combo.common.BaseResponse
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaRen.support.http.APIException
import com.dalvivex.sdk.platform.common.http.AgeGateLoginProgressSubscriber
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginTicketProcessor
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import okhttp3.Headers

class LoadTicketSubscriber(
    private val presenter: FlexibleLoginPresenter<*, *>,
    private val payload: String
) : AgeGateLoginProgressSubscriber<AgeTicketEntity>() {

    override fun call0(t: BaseResponse<AgeTicketEntity>, headers: Headers) {

        AgeValidator.ageCheckTicket(
            headers = headers,
            baseResponse = t,
            ageLoginTicketProcessor = object : IAgeLoginTicketProcessor {
                override fun continueLoginTicketProcess() {
                    presenter.onLoadTicketContinue(payload, t)
                }

                override fun continueErrorProcess(e: Throwable) {
                    onError(e)
                }

            })
    }

    override fun handleOnError(t: Throwable) {
        super.handleOnError(t)
        MDKOSTracker.traceAgeGate(2, 13)

        // Only API errors tear down the age gate. Nulling the reference after dismissing makes a
        // later ?.dismiss() do nothing, and clearing isShowAgeGateDialog matches what cancelling
        // the dialog does.
        if (t is APIException) {
            presenter.ageGateDialog?.dismiss()
            presenter.ageGateDialog = null
            LoginManager.getInstance().isShowAgeGateDialog = false
        }

        // For the auto-login notice presenter, any error type closes the loading UI and shows the
        // oversea account list login UI again.
        if (presenter is AutoLoginNoticePresenter) {
            ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
        }
    }

}
