/*
 * Receives a ThirdPartyLoginEntity response with its headers and passes them to
 * AgeValidator.ageCheck, together with the account and a ThirdPartyAutoLoginProcessor built from
 * this subscriber and the response. On error it calls trackAutoLogin with trackType twice and 4,
 * saves true under "login_status_os", closes the presenter's interface and shows
 * "Login.OverseaAccountLogin". onCompleted re-enables the presenter's clickable flag. Each
 * override first checks the companion m__m with its own index.
 */
package com.dalvivex.sdk.platform.module.login

import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.plugin.ui.BridgeProxyUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.http.AgeGateLoginSimpleSubscriber
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.ThirdPartyLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import okhttp3.Headers

class ThirdPartyAutoLoginSubscriber(
    val presenter: FlexibleLoginPresenter<*, *>,
    val account: AccountEntity?,
    val type: Int,
    val trackType: Int,
    val token: String,
) : AgeGateLoginSimpleSubscriber<ThirdPartyLoginEntity>() {

    override fun call0(response: BaseResponse<ThirdPartyLoginEntity>, headers: Headers) {
        if (m__m != null && m__m!!.isRedirect(
                0
            )
        ) {
            m__m!!.invocationDispatch(
                0,
                this,
                response,
                headers
            )
            return
        }
        // A null data payload passes false for both reactivateRequired and deviceGrantRequired
        // instead of failing.
        AgeValidator.ageCheck(
            headers,
            response,
            response.getData()?.reactivateRequired ?: false,
            response.getData()?.deviceGrantRequired ?: false,
            account,
            ThirdPartyAutoLoginProcessor(this, response)
        )
    }

    override fun onCompleted() {
        if (m__m != null && m__m!!.isRedirect(
                1
            )
        ) {
            m__m!!.invocationDispatch(1, this, *ArrayHelper.EMPTY)
            return
        }
        super.onCompleted()
        // Set only after super.onCompleted returns; under redirection this method does not reset
        // clickable.
        presenter.clickable = true
    }

    override fun handleOnError(throwable: Throwable) {
        if (m__m != null && m__m!!.isRedirect(
                2
            )
        ) {
            m__m!!.invocationDispatch(2, this, throwable)
            return
        }
        MDKOSTracker.trackAutoLogin(trackType, trackType, 4)
        PreferenceTools.saveBoolean(ComboApplication.getContext(), "login_status_os", true)
        // The presenter's own interface, looked up by interfaceId, is closed before the account
        // login interface is shown.
        ReplaceableUIManager.getInterfaceEvent(presenter.interfaceId).closeUI()
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
        // trackLogin(1, 1) is recorded only when the event found for that key is a
        // BridgeProxyUIEvent; the lookup runs again rather than reusing the earlier one.
        if (ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin") is BridgeProxyUIEvent) {
            MDKOSTracker.trackLogin(1, 1)
        }
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
