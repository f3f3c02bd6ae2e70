/*
 * Default reactivation presenter that sends the temporary account's reactivate ticket through
 * ReactivateAccountPluginModel and reacts to the PhoneLoginEntity result. The subscription is
 * added to compositeSubscription from BasePluginPresenter. Success tracks, toasts and routes back,
 * while errors are tracked and then handed to the subscriber's default handling. It is open so a
 * subclass can replace reactivate, as the passport presenter does.
 */
package com.dalvivex.sdk.platform.pluginui.reactivation

import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.http.PhoneLoginEntityProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.pluginui.base.BasePluginPresenter
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker

open class ReactivateAccountPluginPresenter : BasePluginPresenter<ReactivateAccountPluginPresenter, ReactivateAccountPluginModel>(
    "Login.Reactivation",
    ReactivateAccountPluginModel()
) {
    open fun reactivate() {
        //Track 账号重新激活
        MDKOSTracker.trackActive(2)

        // With no tempAccountEntity the request is skipped and the user is not routed back, unlike
        // the passport variant.
        SdkConfig.getInstance().tempAccountEntity?.also { account ->
            compositeSubscription.add(
                mModel.reactivateAccount(account.reactivateTicket)
                    .subscribe(object : PhoneLoginEntityProgressSubscriber() {
                        override fun call0(t: PhoneLoginEntity) {
                            //Track 账号重新激活成功
                            MDKOSTracker.trackActive(3)

                            ReplaceableUIManager.showToast(OSTools.getString("account_reactivate_success"), "positive")
                            MDKOSRouter.backFromReactivateAccount()
                        }

                        // Same string key as the loading message shown by the passport variant.
                        override fun getNoticeText(): String {
                            return OSTools.getString("login_request")
                        }

                        // Failure is tracked before super so the default error handling still
                        // runs.
                        override fun handleOnError(t: Throwable) {
                            //Weblog  激活失败
                            MDKOSTracker.trackActive(4)
                            super.handleOnError(t)
                        }
                    })
            )
        }
    }
}
