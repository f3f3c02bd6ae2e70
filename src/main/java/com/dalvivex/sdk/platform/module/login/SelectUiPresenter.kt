/*
 * Resumes login for an account picked on the account-selection screen. A guest account (type 3)
 * logs in again through a signed guest request; any other account has its token checked, and
 * AgeValidator's verdict on that response decides what happens next. That can be finishing the
 * login, showing the age-gate dialog, showing the pending dialog, or just a toast. On the age-gate
 * path, the verified account is parked in SdkConfig.tempAccountEntity, and the dialog's right
 * button calls loadTicket, whose response onLoadTicketContinue sorts by status. The ageGateDialog
 * field and LoginManager's isShowAgeGateDialog flag are shared state that must be set and cleared
 * together, and every request subscription goes into compositeSubscription.
 */
package com.dalvivex.sdk.platform.module.login

import android.os.Bundle

import com.torvinor.openapi.ComboApplication
import com.landaRen.support.http.APIException
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.dialog.OneButtonDialog
import com.landaren.combo.dialog.TwoButtonCustomDialog
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.views.TwoButtonCustomDialogLayout
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.db.dao.AccountEntityDao
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.common.http.AgeGateLoginProgressSubscriber
import com.dalvivex.sdk.platform.common.http.OverSeaProgressSubscriber
import com.dalvivex.sdk.platform.common.mvp.BaseMvpPresenter
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.entity.GuestLoginEntity
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginProcessor
import com.dalvivex.sdk.platform.module.agegate.IAgeLoginTicketProcessor
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker

import okhttp3.Headers

import rx.Subscription

/**
 * Bound to a SelectUiActivity and a new SelectUiModel; mModel, mActivity and compositeSubscription
 * are used as they come from BaseMvpPresenter.
 */
open class SelectUiPresenter(activity: SelectUiActivity) : BaseMvpPresenter<SelectUiActivity, SelectUiModel>(activity, SelectUiModel()) {
    
    /**
     * Holds the age-gate dialog while it is on screen so the ticket error path and
     * onLoadTicketContinue can dismiss it; null when no dialog is showing.
     */
    var ageGateDialog
    : TwoButtonCustomDialog? = null
    /**
     * Used to store the refreshed guest account and to delete an account whose token the server
     * rejects.
     */
    val accountEntityDao: AccountEntityDao = AccountEntityDaoImpl()
        /**
         * A null account makes this return at once with no request and no tracking.
         */
        open fun startVerify(accountEntity: AccountEntity?) {
            accountEntity ?: return
            LoginTrackerHelper.addCountryCommonParam(accountEntity.country)
            // type 3 is a guest account
            if (accountEntity.type == 3) {
   
                // The game version goes to completeSign as a separate map rather than being merged
                // into params.
                val params = hashMapOf("client" to SDKInfo.getClientType(), "device" to SdkConfig.getInstance().gameConfig.deviceId)
                val addParams = mutableMapOf<String,String?>("g_version" to SDKInfo.getCallerInfo().gameVersion)
                val completeParams = HttpCompleteUtils.completeSign(params.toMutableMap(),addParams)
  
                val guestLoginSubscription = mModel.guestLogin(completeParams).subscribe(object : OverSeaProgressSubscriber<GuestLoginEntity>() {
                    override fun call(guestLoginEntity: GuestLoginEntity) {
                        // The SDK activity is finished before the guest is saved and the login
                        // result is reported.
                        mActivity.sdkActivity.finish()
                        val guest = guestLoginEntity.obtainGuest()
                        // The entity returned by saveGuestAccountEntity, not the raw guest,
                        // becomes the current account.
                        SdkConfig.getInstance().setCurrentAccountEntity(accountEntityDao.saveGuestAccountEntity(guest))
                        LoginManager.getInstance().loginResult(guest.uid, guest.token, true, guest.country)
                    }
                    override fun handleOnError(e: Throwable) {
                        // A failed guest login only sets the login_status_os preference; nothing
                        // else is done here.
                        PreferenceTools.saveBoolean(ComboApplication.getContext(), "login_status_os", true)
                    }
                })
                compositeSubscription.add(guestLoginSubscription)
            }else {
  
                val subscription: Subscription = mModel.verifyTokenV2(accountEntity.uid, accountEntity.token).subscribe(object : AgeGateLoginProgressSubscriber<PhoneLoginEntity>() {
                    // Gives the subscriber the token_invalid text to show for API exceptions.
                    override fun getAPIExceptionShow(): String {
                        return OSTools.getString("token_invalid")
                    }
                    override fun call0(baseResponse: BaseResponse<PhoneLoginEntity>, headers: Headers) {
                        // Missing response data counts as false for both flags passed to the age
                        // check.
                        val reactivateRequired = baseResponse.data?.isReactivateRequired ?: false
                        val deviceGrantRequired = baseResponse.data?.isDeviceGrantRequired ?: false
                        // AgeValidator picks which callback below runs, using the headers, the
                        // response and the two flags.
                        AgeValidator.ageCheck(headers, baseResponse, reactivateRequired, deviceGrantRequired, accountEntity, object : IAgeLoginProcessor {
                            override fun continueLoginProcess(ageEntity: AgeEntity?) {
                                onVerifyProcessContinue(accountEntity, baseResponse.data!!, ageEntity)
                            }
                            override fun continueErrorProcess(e: Throwable) {
                                onError(e)
                            }
                            override fun continueShowAgeGateDialog(payload: String, time: String) {
                                // The account must be stored in tempAccountEntity before the
                                // dialog opens, because a status 2 ticket later finishes login
                                // with that stored value.
                                onVerifyProcessBeforeAgeGate(accountEntity, baseResponse.data!!)
                                showAgeGateDialog(payload, time)
                            }
                            override fun continueShowMaPendingDialog() {
                                MDKOSTracker.trackLogin(1, 4);
                                showMaPendingDialog { }
                            }
                            // Login does not go on from here; it only tracks code 6 for this uid
                            // and shows a toast.
                            override fun continueThirdPartyRegister(payload: String) {
                                MDKOSTracker.trackAccountList(6, accountEntity.uid)
                                ReplaceableUIManager.showToast(MultiLangManager.getString("http_unknow_host"))
                            }
                       
                        })
                    }
                    // Only an APIException that reports an invalid token deletes the stored
                    // account, sets login_status_os and reopens account login with an empty
                    // bundle; other errors are only tracked.
                    override fun handleOnError(e: Throwable) {
                        MDKOSTracker.trackAccountList(6, accountEntity.uid)
                        if (e is APIException && e.isTokenInvalid) {
                            accountEntityDao.deleteById(accountEntity.id)
                            PreferenceTools.saveBoolean(ComboApplication.getContext(), "login_status_os", true)
                            val bundle = Bundle()
                            LoginManager.getInstance().accountLogin(null, bundle)
                        }
                    }
                })
                compositeSubscription.add(subscription)
            }
        }
        /**
         * Builds the account from the server's response but keeps the local type, loginAccount and
         * id, so the result stays tied to the same stored row; the server's reactivate,
         * device-grant and VN real-name flags and the age entity go to afterLogin.
         */
        fun onVerifyProcessContinue(accountEntity: AccountEntity, entity: PhoneLoginEntity, ageEntity: AgeEntity?) {
            MDKOSTracker.trackAccountList(5, accountEntity.uid)
            val tempAccountEntity = entity.account.toAccount().apply {
                type = accountEntity.type
                loginAccount = accountEntity.loginAccount
                id = accountEntity.id
            }
            LoginManager.getInstance().afterLogin(entity.isReactivateRequired, entity.isDeviceGrantRequired, entity.isVnRealNameRequired, true, tempAccountEntity, ageEntity, null, null)
        }
        /**
         * Makes the same merged account as onVerifyProcessContinue but only stores it for the
         * ticket step instead of finishing login.
         */
        fun onVerifyProcessBeforeAgeGate(accountEntity: AccountEntity, entity: PhoneLoginEntity) {
            MDKOSTracker.trackAccountList(5, accountEntity.uid)
            SdkConfig.getInstance().tempAccountEntity = entity.account.toAccount().apply {
                type = accountEntity.type
                loginAccount = accountEntity.loginAccount
                id = accountEntity.id
            }
  
        }
        /**
         * Asks for an age-gate ticket for the payload; ageCheckTicket either continues to
         * onLoadTicketContinue or sends the error to onError.
         */
        fun loadTicket(payload: String) {
            val ticketSubscription: Subscription = mModel.ageLoadTicket(payload).subscribe(object : AgeGateLoginProgressSubscriber<AgeTicketEntity>() {
                override fun call0(t: BaseResponse<AgeTicketEntity>, headers: Headers) {
                    AgeValidator.ageCheckTicket(headers, t, object : IAgeLoginTicketProcessor {
                        override fun continueLoginTicketProcess() {
                            onLoadTicketContinue(payload, t)
                        }
                        override fun continueErrorProcess(e: Throwable) {
                            onError(e)
                        }
                    })
                }
  
                // Only an APIException dismisses the dialog and clears the flag; after any other
                // error the dialog stays open, so the right button can be pressed again.
                override fun handleOnError(t: Throwable) {
                    super.handleOnError(t)
                    MDKOSTracker.traceAgeGate(2, 13);
                    if (t is APIException) {
                        ageGateDialog?.dismiss()
                        ageGateDialog = null
                        LoginManager.getInstance().isShowAgeGateDialog = false
                    }
                }
            })
            compositeSubscription.add(ticketSubscription)
        }
        private fun showAgeGateDialog(payload: String, time: String) {
            // The flag is cleared by the left button, by cancelling the dialog, by an API error
            // while loading the ticket, and after a ticket response.
            LoginManager.getInstance().isShowAgeGateDialog = true
  
            // Built on the current foreground activity, with the validation tips text derived from
            // the time value.
            ageGateDialog = TwoButtonCustomDialog(ComboApplication.getCurrentActivity(),
            object : TwoButtonCustomDialogLayout.OnClickListener {
                override fun onLeftButtonClick() {
                    LoginManager.getInstance().isShowAgeGateDialog = false
                    ageGateDialog?.dismiss()
                    ageGateDialog = null
                    MDKOSTracker.traceAgeGate(2, 4)
                }
                // This button does not dismiss the dialog; it stays up until the ticket response
                // or an API error closes it.
                override fun onRightButtonClick() {
                    loadTicket(payload)
                    MDKOSTracker.traceAgeGate(2, 3)
                }
            },
        OSTools.getString("account_age_verify_title"),
        AgeValidator.getValidationTips(time),
        OSTools.getString("combo_platform_cancel"),
        OSTools.getString("next"))
            // Touches outside are ignored, but the back key still cancels and runs the listener
            // below.
            ageGateDialog?.setCanceledOnTouchOutside(false)
            ageGateDialog?.setCancelable(true)
            // cancelling clears the flag and the dialog reference
            ageGateDialog?.setOnCancelListener {
                LoginManager.getInstance().isShowAgeGateDialog = false
                ageGateDialog = null
            }
            ageGateDialog?.show()
            MDKOSTracker.traceAgeGate(2,2)
        }
        /**
         * Both close handlers dismiss the dialog, track the same code and then run
         * onDialogDismiss, so the caller's callback runs once for either way of closing.
         */
        fun showMaPendingDialog(onDialogDismiss: () -> Unit) {
            // Declared as null first so the lambdas below can refer to the dialog they are passed
            // to.
            var maPendingDialog: OneButtonDialog? = null
            maPendingDialog = OneButtonDialog(ComboApplication.getCurrentActivity(), {
                maPendingDialog?.dismiss()
                MDKOSTracker.traceAgeGateBan(0,2)
                onDialogDismiss.invoke()
            }, { _, _ ->
                maPendingDialog?.dismiss()
                MDKOSTracker.traceAgeGateBan(0,2)
                onDialogDismiss.invoke()
            },
        "",
        Icon.getIconPath("sdk/img/nav_close_default.png"),
        OSTools.getString("account_age_gate_unavailable_description"),
        OSTools.getString("account_age_gate_unavailable_confirm"))
            maPendingDialog?.show()
            maPendingDialog?.setCanceledOnTouchOutside(false)
            // Not cancelable, so the dialog only closes through its own handlers.
            maPendingDialog?.setCancelable(false)
            MDKOSTracker.traceAgeGateBan(0,1)
        }
        /**
         * Sorts the ticket result by status. Status 1 with a ticket id opens the date picker;
         * status 2 finishes login with the stored temp account; statuses 3, 4, 10 and 11 open the
         * web page and report a block; anything else, null included, shows an error toast and a
         * fallback login screen.
         */
        private fun onLoadTicketContinue(payload: String, t: BaseResponse<AgeTicketEntity>) {
            val data = t.data!!
            // Stored before branching so each tracking call below can send the ticket id.
            LoginTrackerHelper.ageTicketId = data.ticketId
            if (data.status != null && data.status == 1) {
                if (data.ticketId != null) {
                    // The return target depends on stored non-third-party accounts: with 2 it is
                    // SelectUiActivity, with 0 it is AccountLoginActivity.
                    MDKOSRouter.goToAgeGateDatePicker(if (PassportOSHelper.getAccountListCountExcludeThirdParty() > 0) "com.dalvivex.sdk.platform.module.login.SelectUiActivity" else "com.dalvivex.sdk.platform.module.login.AccountLoginActivity", payload, data.ticketId!!)
                } else {
                    ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                    // If any account of type 2 or 3 is stored, the account-list screen is shown;
                    // otherwise it falls back to the account-login screen.
                    if (AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                    } else {
                        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                    }
                    MDKOSTracker.traceAgeGate(2, 13,LoginTrackerHelper.ageTicketId)
                }
            } else if (data.status != null && data.status == 2) {
                // All flags are false and no age entity is passed; the last two arguments name the
                // fallback UI and activity.
                LoginManager.getInstance().afterLogin(
                false,
                    false,
                    false,
                    true,
                    SdkConfig.getInstance().tempAccountEntity,
                    null,
                    "Login.OverseaAccountLogin",
                    "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
            )
                MDKOSTracker.traceAgeGate(2, 11,LoginTrackerHelper.ageTicketId)
            } else if (data.status != null && data.status == 3 || data.status != null && data.status == 4 || data.status != null && data.status == 11 || data.status != null && data.status == 10) {
                openUrl(payload)
                AgeGateLifecycleManager.onAgeGateBlocked()
                MDKOSTracker.traceAgeGate(2,12,LoginTrackerHelper.ageTicketId)
            } else {
                ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                if (AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                } else {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                }
                MDKOSTracker.traceAgeGate(2, 13,LoginTrackerHelper.ageTicketId)
            }
            // Runs after every branch, so the dialog and the flag are always cleared once a ticket
            // response is handled.
            ageGateDialog?.dismiss()
            ageGateDialog = null
            LoginManager.getInstance().isShowAgeGateDialog = false
        }
        private fun openUrl(payload: String) {
            // Builds the age-gate address from the payload and opens it through LoginManager,
            // passing an empty string as the second argument.
            LoginManager.getInstance().showWeb(MDKOverSeaDomain.getAgeGateUrl(payload), "")
        }
}
