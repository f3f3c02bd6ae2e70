/*
 * Reactivates an account through the passport platform instead of the base presenter's HTTP model.
 * PassportOSHelper.reactivateInfo supplies the ticket, login type, third-party token and sign-in
 * time, and without it the user is routed straight back. A loading indicator covers the
 * asynchronous call, and its callback branches on ReactivateAccountAction. Success closes this UI
 * and routes back, while failure only logs and toasts.
 */
package com.dalvivex.sdk.platform.pluginui.reactivation

import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.manager.callback.ReactivateAccountAction
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.login.passport.PassportProgressHelper
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.torvovex.ErrorCodeMapping

internal class PassportReactivateAccountPluginPresenter : ReactivateAccountPluginPresenter(){
    override fun reactivate() {
        //Track 账号重新激活
        MDKOSTracker.trackActive(2)

        (PassportOSHelper.reactivateInfo)?.also {
            val loadingHelper = PassportProgressHelper()
            loadingHelper.showProgressWithLoading(OSTools.getString("login_request"))
            PassportOSHelper.passportPlatform()?.reactivateAccount(
                it.reactivateActionTicket,
                it.loginType,
                it.thirdPartyToken,
                it.thirdPartySignInTime
            ){ action ->
                loadingHelper.hideProgressWithLoading()
                when(action){
                    is ReactivateAccountAction.Success -> {
                        // Clearing the info makes a later reactivate() call take the route-back
                        // fallback instead of resending the used ticket.
                        PassportOSHelper.reactivateInfo = null

                        //Track 账号重新激活成功
                        MDKOSTracker.trackActive(3)

                        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                        ReplaceableUIManager.showToast(OSTools.getString("account_reactivate_success"), "positive")
                        MDKOSRouter.backFromReactivateAccount()
                    }
                    is ReactivateAccountAction.Failure -> {
                        val exception = action.exception
                        //Weblog  激活失败
                        MDKOSTracker.trackActive(4)

                        PassportLogUtil.i("PassportReactivateAccountPluginPresenter onFailure ${exception.code} ${exception.message}")
                        // A null mapping shows no toast, and either way the UI stays open so the
                        // confirm button can be pressed again.
                        ErrorCodeMapping.exceptionToToastMessage(exception)?.also { message ->
                            ReplaceableUIManager.showToast(message)
                        }
                    }
                }

            }
        } ?: MDKOSRouter.backFromReactivateAccount()
    }
}
