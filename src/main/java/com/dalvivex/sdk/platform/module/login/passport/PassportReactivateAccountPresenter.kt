/*
 * Sends the account reactivation request for the reactivate-account screen, using the pending
 * reactivation data kept on PassportOSHelper. reactivate calls trackActive(2) and shows a loading
 * toast through a fresh PassportProgressHelper. It then passes the ticket, login type, third-party
 * token and sign-in time to the passport platform, and hides the toast when the result arrives.
 * Success clears the pending data and returns to account login with the account name. Failure logs
 * the error and may show a mapped toast.
 */
package com.dalvivex.sdk.platform.module.login.passport

import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.manager.callback.ReactivateAccountAction
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.login.ReactivateAccountActivity
import com.dalvivex.sdk.platform.module.login.ReactivateAccountPresenter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.torvovex.ErrorCodeMapping

class PassportReactivateAccountPresenter(
    activity: ReactivateAccountActivity,
) : ReactivateAccountPresenter(activity) {
    companion object {
        private var runtimeDirector: RuntimeDirector? = null
    }

    /**
     * When index 1 is redirected, the getter returns the dispatched value instead of the stored
     * activity.
     */
    val activity: ReactivateAccountActivity = activity
        get() {
            runtimeDirector?.let {
                if (it.isRedirect(1)) {
                    return it.invocationDispatch(1, this, ArrayHelper.EMPTY) as ReactivateAccountActivity
                }
            }
            return field
        }

    override fun reactivate(onSuccuss: () -> Unit) {
        runtimeDirector?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(0, this, onSuccuss)
                return
            }
        }
        MDKOSTracker.trackActive(2)
        // Without pending data there is nothing to send, so it goes straight back to account login
        // with an empty name and no loading toast is shown.
        val reactivateInfo = PassportOSHelper.reactivateInfo ?: run {
            PassportLoginManager.back2AccountLogin("", false)
            return
        }
        val progressHelper = PassportProgressHelper()
        // Passes the "login_request" string, so the helper's default text is not used here.
        progressHelper.showProgressWithLoading(OSTools.getString("login_request"))
        PassportOSHelper.passportPlatform()?.reactivateAccount(
            reactivateInfo.reactivateActionTicket,
            reactivateInfo.loginType,
            reactivateInfo.thirdPartyToken,
            reactivateInfo.thirdPartySignInTime
        ) { action ->
            progressHelper.hideProgressWithLoading()
            // Both branches run after the loading toast has been closed; the cases handled are
            // Success and Failure.
            when (action) {
                is ReactivateAccountAction.Success -> {
                    // Cleared only on success, so a failed attempt keeps the data and reactivate
                    // can be tried again.
                    PassportOSHelper.reactivateInfo = null
                    MDKOSTracker.trackActive(3)
                    ReplaceableUIManager.showToast(OSTools.getString("account_reactivate_success"), "positive")
                    // Uses the name from the captured reactivation info, or an empty string when
                    // that name is null.
                    PassportLoginManager.back2AccountLogin(reactivateInfo.reactivateAccountName ?: "", false)
                }

                is ReactivateAccountAction.Failure -> {
                    val exception = action.exception
                    MDKOSTracker.trackActive(4)
                    PassportLogUtil.i("PassportReactivateAccountPresenter onFailure ${exception.code} ${exception.message}")
                    // No toast appears when ErrorCodeMapping returns null for this exception,
                    // though the failure is still logged and tracked with trackActive(4).
                    ErrorCodeMapping.exceptionToToastMessage(exception)?.let {
                        ReplaceableUIManager.showToast(it)
                    }
                }
            }
        }
    }
}
