/*
 * Reactivates the temporary account held in SdkConfig by sending its reactivateTicket through
 * ReactivateAccountModel and subscribing a progress subscriber to the resulting request. That
 * subscriber records tracker events, shows a success toast, and then runs the caller's callback.
 * The subscription is stored in compositeSubscription from BaseMvpPresenter.
 */
package com.dalvivex.sdk.platform.module.login

import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.http.PhoneLoginEntityProgressSubscriber
import com.dalvivex.sdk.platform.common.mvp.BaseMvpPresenter
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.trace.MDKOSTracker

open class ReactivateAccountPresenter(activity: ReactivateAccountActivity) :
    BaseMvpPresenter<ReactivateAccountActivity, ReactivateAccountModel>(activity, ReactivateAccountModel()) {

    companion object {

        /**
         * When set and isRedirect returns true for a method's index, that method hands its
         * arguments to invocationDispatch instead of running its own body; reactivate uses index
         * 0.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    open fun reactivate(onSuccuss: () -> Unit) {
        val m__m = ReactivateAccountPresenter.m__m
        if (m__m != null && m__m.isRedirect(0)) {
            m__m.invocationDispatch(0, this, onSuccuss)
        } else {
            // Tracker codes follow the request: 2 on start, 3 on success, 4 on error.
            MDKOSTracker.trackActive(2)
            val tempAccountEntity = SdkConfig.getInstance().tempAccountEntity
            // With no temporary account, nothing is sent and onSuccuss never runs; only event 2 is
            // recorded.
            if (tempAccountEntity != null) {
                val sub = object : PhoneLoginEntityProgressSubscriber() {
                    override fun call0(t: PhoneLoginEntity) {
                        MDKOSTracker.trackActive(3)
                        ReplaceableUIManager.showToast(OSTools.getString("account_reactivate_success"), "positive")
                        onSuccuss()
                    }

                    override fun getNoticeText(): String {
                        return OSTools.getString("login_request")
                    }

                    override fun handleOnError(t: Throwable) {
                        MDKOSTracker.trackActive(4)
                        // Calling super keeps the base subscriber's error handling after event 4
                        // is recorded.
                        super.handleOnError(t)
                    }
                }
                compositeSubscription.add(mModel.reactivateAccount(tempAccountEntity.reactivateTicket)
                        .subscribe(sub)
                )
            }
        }
    }
}
