/*
 * Carries out the age validator's decision for a third-party auto-login. It reads the presenter
 * and login details from the subscriber it was built with and reuses the stored response.
 * Depending on the callback, it resumes login with the age data, sends an error to the subscriber,
 * stores login state and shows the age gate dialog, or shows the pending dialog. For the register
 * case it only tracks the event and shows a toast.
 */
package com.dalvivex.sdk.platform.module.login

import com.landaren.combo.common.BaseResponse
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.entity.ThirdPartyLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginProcessor
import com.dalvivex.sdk.platform.trace.MDKOSTracker

class ThirdPartyAutoLoginProcessor(
    private val subscriber: ThirdPartyAutoLoginSubscriber,
    private val baseResponse: BaseResponse<ThirdPartyLoginEntity>
) : IAgeLoginProcessor {
    override fun continueLoginProcess(ageEntity: AgeEntity?) {
        subscriber.presenter.onThirdPartyAutoLoginContinue(
            subscriber.type,
            subscriber.trackType,
            subscriber.token,
            baseResponse,
            ageEntity
        )
    }

    override fun continueErrorProcess(e: Throwable) {
        subscriber.onError(e)
    }


    /**
     * The login details and the account go to the presenter before the dialog is shown. Unlike the
     * non-auto login flow, the account is included here.
     */
    override fun continueShowAgeGateDialog(payload: String, time: String) {
        subscriber.presenter.onThirdPartyAutoLoginBeforeAgeGate(
            subscriber.type,
            subscriber.trackType,
            subscriber.token,
            baseResponse,
            subscriber.account
        )
        subscriber.presenter.showAgeGateDialog(payload, time)
    }

    override fun continueShowMaPendingDialog() {
        MDKOSTracker.trackLogin(1, 4)
        subscriber.presenter.showMaPendingDialog()
    }

    /**
     * The payload is not used. Auto-login starts no registration here; it records the auto-login
     * event and shows the localized string keyed http_unknow_host.
     */
    override fun continueThirdPartyRegister(payload: String) {
        MDKOSTracker.trackAutoLogin(
            subscriber.trackType,
            subscriber.trackType,
            4
        )
        ReplaceableUIManager.showToast(MultiLangManager.getString("http_unknow_host"))
    }

}
