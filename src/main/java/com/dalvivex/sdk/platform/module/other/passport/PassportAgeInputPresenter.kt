/*
 * Sends the user's birthday for an age ticket to the passport platform and turns the returned
 * action into navigation, toasts, age-gate tracking and a single report to a shared handler.
 * ageUpdateTicket shows a progress view and calls updateTicket. Every branch of the reply hides
 * that view first and then handles one outcome. The companion-level callback is shared by all
 * instances: each handled outcome invokes it at most once and then sets it to null. In the blocked
 * cases this clearing waits until the web age check answers. Error messages that follow
 * backToLogin go through showToastWithDelay, which shows them 300 ms later on the main thread.
 */
package com.dalvivex.sdk.platform.module.other.passport

import android.os.Handler
import android.os.Looper
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.support.ToastUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeTicketAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.UpdateTicketAction
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.module.login.passport.PassportLoginManager
import com.dalvivex.sdk.platform.module.login.passport.PassportNativeProgressHelper
import com.dalvivex.sdk.platform.module.other.AgeInputActivity
import com.dalvivex.sdk.platform.module.other.AgeInputPresenter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.torvovex.ErrorCodeMapping

class PassportAgeInputPresenter(activity: AgeInputActivity) : AgeInputPresenter(activity) {

    companion object {
        private var m__m: RuntimeDirector? = null
        /**
         * Reads and writes are handed to m__m when its isRedirect check for index 0 or 1 is true;
         * otherwise the backing field is used directly.
         */
        var callback: ((AgeVerifyAction) -> Unit)? =
            null
            get() {
                m__m?.let { _m ->
                    if (_m.isRedirect(0)) {
                        @Suppress("UNCHECKED_CAST")
                        return _m.invocationDispatch(
                            0, this, ArrayHelper.EMPTY
                        ) as ((AgeVerifyAction) -> Unit)?
                    }
                }
                return field
            }
            set(function) {
                m__m?.let { _m ->
                    if (_m.isRedirect(1)) {
                        _m.invocationDispatch(
                            1, this, function
                        )
                        return
                    }
                }
                field = function
            }
    }


    /**
     * With a null ticketId only an error toast is shown: no request is sent, backToLogin is not
     * called and callback is left as it is.
     */
    override fun ageUpdateTicket(
        ticketId: String?,
        birthday: String?,
        payload: String,
        isThirdReg: Boolean,
        backToLogin: () -> Unit
    ) {

        m__m?.let { _m ->
            if (_m.isRedirect(0)) {
                _m.invocationDispatch(
                    0,
                    this,
                    ticketId, birthday, payload, isThirdReg, backToLogin
                )
                return
            }
        }

        if (ticketId != null) {
            PassportNativeProgressHelper().apply {
                showProgressWithLoading(OSTools.getString("login_request"))
                // A null birthday is sent as the text "null"; if passportPlatform() returns null,
                // no request is made.
                PassportOSHelper.passportPlatform()?.updateTicket(ticketId, birthday.toString(), null) { action ->
                    hideProgressWithLoading()
                    when (action) {
                        is AgeTicketAction.BirthdayAllowed -> {
                            backToLogin()
                            // The second argument is 11 here, 12 for the blocked outcomes and 13
                            // for each error outcome below.
                            MDKOSTracker.traceAgeGate(2, 11, LoginTrackerHelper.ageTicketId)
                            // Reports success with the ticket id from the returned data, then
                            // clears the handler so it cannot fire again.
                            callback?.invoke(AgeVerifyAction.Success(action.ageTicketData.ticketId))
                            callback = null
                        }

                        is UpdateTicketAction.InvalidVerify -> {
                            backToLogin()
                            // The message appears 300 ms later, after backToLogin has already run.
                            showToastWithDelay(action.displayableMsg)
                            callback = null
                            MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
                        }

                        is UpdateTicketAction.InvalidPayLoad -> {
                            backToLogin()
                            showToastWithDelay(action.displayableMsg)
                            callback = null
                            MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
                        }


                        is AgeTicketAction.RegisterWithEmail,
                        is AgeTicketAction.ParentRequired,
                        is AgeTicketAction.ParentPending,
                        is AgeTicketAction.RegisterNotAllowed -> {
                            // For these outcomes the payload is handed to the web age check, and
                            // the shared handler receives whatever action that flow reports.
                            AgeGateLifecycleManager.onAgeGateBlocked()
                            backToLogin()
                            MDKOSTracker.traceAgeGate(2, 12, LoginTrackerHelper.ageTicketId)
                            PassportLoginManager.ageVerifyWeb(payload) { verifyAction ->
                                callback?.invoke(verifyAction)
                                // The handler is cleared only after the web flow replies, so it
                                // stays set while that check is open.
                                callback = null
                            }
                        }
                        is AgeTicketAction.BirthdayRequired -> {
                            backToLogin()
                            // A reply that still asks for a birthday is treated as an error and
                            // uses the generic "network_json_error" message.
                            showToastWithDelay(OSTools.getString("network_json_error"))
                            callback = null
                            MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
                        }

                        is UpdateTicketAction.Failure -> {
                            // Only an AccountApiException returns to the login screen and uses the
                            // delayed toast; other exceptions show their toast at once without
                            // navigating.
                            if (action.exception is AccountApiException) {
                                backToLogin()
                            }
                            // When the exception maps to no message, no toast is shown, but the
                            // handler is still cleared and the outcome is still traced.
                            ErrorCodeMapping.exceptionToToastMessage(action.exception)?.let {
                                if (action.exception is AccountApiException) {
                                    showToastWithDelay(it)
                                } else {
                                    ToastUtils.show(it)
                                }
                            }
                            callback = null
                            MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
                        }
                    }
                }
            }
        } else {
            ReplaceableUIManager.showToast(OSTools.getString("network_json_error"))
        }
    }

    /**
     * Uses a Handler on the main looper, so it can be called from any thread and always shows the
     * toast on the main thread after 300 ms.
     */
    private fun showToastWithDelay(message: String) {
        m__m?.let { _m ->
            if (_m.isRedirect(1)) {
                _m.invocationDispatch(
                    1,
                    this,
                    message
                )
                return
            }
        }
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                // Inside run, the object passed to the redirect as this is the Runnable, not the
                // presenter.
                m__m?.let { _m ->
                    if (_m.isRedirect(0)) {
                        _m.invocationDispatch(
                            0,
                            this,
                            ArrayHelper.EMPTY
                        )
                        return
                    }
                }
                ReplaceableUIManager.showToast(message)
            }
        }, 300)
    }

}
