/*
 * Starts verification login for the account picked on the select screen. startVerify records the
 * account's country as a common tracking parameter. It then hands the account, the presenter's
 * model and its subscription set to PassportLoginHelper.selectUIVerifyLogin, and finishes the SDK
 * activity from the completion callback.
 */
package com.dalvivex.sdk.platform.module.login.passport

import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.module.login.SelectUiActivity
import com.dalvivex.sdk.platform.module.login.SelectUiPresenter

class PassportSelectUiPresenter(activity: SelectUiActivity) : SelectUiPresenter(activity) {
    companion object {
        private var runtimeDirector: RuntimeDirector? = null
    }

    override fun startVerify(accountEntity: AccountEntity?) {
        runtimeDirector?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(0, this, accountEntity)
                return
            }
        }
        LoginTrackerHelper.addCountryCommonParam(accountEntity?.country)
        // mModel must be an ApiContract.GuestLogin, or this cast throws.
        PassportLoginHelper.selectUIVerifyLogin(
            accountEntity,
            mModel as ApiContract.GuestLogin,
            compositeSubscription,
            null
        ) {
            mActivity.sdkActivity.finish()
        }
    }
}
