package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.entity.ThirdPartyLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginProcessor
import com.landaren.combo.common.BaseResponse

/**
 * The age check's answer for a provider auto-login: it goes on to finish the login, shows the
 * birth-date prompt first (the account parked for after it), or ends as the subscriber's error.
 */
class ThirdPartyLoginAgeCallback(
    private val subscriber: ThirdPartyAutoLoginSubscriber,
    private val response: BaseResponse<ThirdPartyLoginEntity>
) : IAgeLoginProcessor {

    override fun continueLoginProcess(ageEntity: AgeEntity?) {
        subscriber.presenter.onThirdPartyAutoLoginContinue(
            subscriber.type, subscriber.trackType, subscriber.token, response, ageEntity)
    }

    override fun continueErrorProcess(e: Throwable) {
        subscriber.onError(e)
    }

    override fun continueShowAgeGateDialog(payload: String, time: String) {
        subscriber.presenter.onThirdPartyAutoLoginBeforeAgeGate(
            subscriber.type, subscriber.trackType, subscriber.token, response, subscriber.account)
        subscriber.presenter.showAgeGateDialog(payload, time)
    }

    override fun continueShowMaPendingDialog() {
        subscriber.presenter.showMaPendingDialog()
    }
}
