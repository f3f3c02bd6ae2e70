/*
 * Handles the response of an interactive third-party login request and runs the age check on it.
 * The reactivation and device-grant flags are read from the response data and passed to
 * AgeValidator.ageCheck along with the account and headers. Each decision from the validator maps
 * to a presenter call: continue with the age data, store the login state and show the age gate,
 * show the pending dialog, or request a registration ticket. Completion re-enables the presenter's
 * clickable flag. Errors are only tracked.
 */
package com.dalvivex.sdk.platform.module.login

import com.landaren.combo.common.BaseResponse
import com.dalvivex.sdk.platform.common.http.AgeGateLoginProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.ThirdPartyLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginProcessor
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import okhttp3.Headers

class ThirdPartyLoginSubscriber (
    private val presenter: FlexibleLoginPresenter<*, *>,
    private val account: AccountEntity?,
    private val type: Int,
    private val trackType: Int,
    private val token: String
) : AgeGateLoginProgressSubscriber<ThirdPartyLoginEntity>() {

    override fun call0(baseResponse: BaseResponse<ThirdPartyLoginEntity>, headers: Headers) {

        // A missing data object or a null flag counts as false. For example, a response without
        // data skips both reactivation and device grant.
        val needReuse = baseResponse.data?.reactivateRequired ?: false
        val deviceGrantRequired = baseResponse.data?.deviceGrantRequired ?: false

        AgeValidator.ageCheck(
            headers = headers,
            baseResponse = baseResponse,
            needReactiveAccount = needReuse,
            needGrantDevice = deviceGrantRequired,
            account = account,
            ageLoginProcessor = object : IAgeLoginProcessor {
                override fun continueLoginProcess(ageEntity: AgeEntity?) {
                    presenter.onThirdPartyLoginContinue(
                        type,
                        trackType,
                        token,
                        baseResponse,
                        ageEntity
                    )
                }

                override fun continueErrorProcess(e: Throwable) {
                    onError(e)
                }

                // The login details are stored on the presenter before the dialog is shown. No
                // account is passed here.
                override fun continueShowAgeGateDialog(payload: String, time: String) {
                    presenter.onThirdPartyLoginBeforeAgeGate(
                        type,
                        trackType,
                        token,
                        baseResponse
                    )
                    presenter.showAgeGateDialog(payload, time)
                }

                override fun continueShowMaPendingDialog() {
                    MDKOSTracker.trackLogin(1, 4)
                    presenter.showMaPendingDialog()
                }

                // The registration payload is passed on to request a ticket for third-party
                // registration. The login event is tracked with this subscriber's track type.
                override fun continueThirdPartyRegister(payload: String) {
                    presenter.loadTicketAtThirdReg(payload)
                    MDKOSTracker.trackLogin(trackType, 4)
                }

            })
    }

    override fun getNoticeText(): String {
        return OSTools.getString("login_request")
    }

    /**
     * Calls the base completion first, then sets clickable back to true. handleOnError does not
     * change clickable itself.
     */
    override fun onCompleted() {
        super.onCompleted()
        presenter.clickable = true
    }

    /**
     * Replaces the base handling without calling super, so the tracking call is all this method
     * does for an error.
     */
    override fun handleOnError(t: Throwable) {
        MDKOSTracker.trackLogin(trackType, 4)
    }
}
