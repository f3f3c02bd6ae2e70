/*
 * Declares the account web pages the passport module can open. Each show method takes the ticket
 * or payload its page needs, plus a callback for the outcome.
 */
package com.torvinor.module.passport.platform.os

import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyWebViewAction
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IEmailRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITwitterSignInWebCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.UserCenterWebViewAction

/** The passport module's account web pages (risk verify, bind email, age verify, user centre …). */
interface IPassportOSWebHelper {
    fun showRiskVerifyWeb(actionTicket: String, actionType: RiskVerifyActionType, callback: IRiskVerifyCallback?)
    /**
     * Bind email and VN real-name are the only show methods whose callback cannot be null.
     */
    fun showBindEmailWeb(bindEmailTicket: String, isAccountPwd: Boolean, callback: IBindEmailCallback)
    fun showForgotPasswordWeb(accountName: String, callback: IForgotPasswordCallback?)
    fun showTwitterSignInWeb(callback: ITwitterSignInWebCallback?)
    fun showVNRealnameWeb(actionTicket: String, callback: IVNRealnameCallback)
    fun showEmailRegisterWeb(callback: IEmailRegisterCallback?)
    /**
     * User centre and age verify report through a lambda that takes a web-view action rather than
     * through a callback interface. Null is allowed.
     */
    fun showUserCenterWeb(callback: ((UserCenterWebViewAction) -> Unit)?)
    fun showAgeVerifyWeb(ageGatePayload: String, callback: ((AgeVerifyWebViewAction) -> Unit)?)
    /**
     * The only entry with no callback; isOpenNewWindow is passed along with the url.
     */
    fun openWebPage(url: String, isOpenNewWindow: Boolean)
}
