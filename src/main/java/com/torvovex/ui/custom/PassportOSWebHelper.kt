/*
 * Opens the account web pages for the IPassportOSWebHelper interface by launching SdkActivity with
 * extras that pick the page and carry its inputs. Each show method first stores its callback in
 * the matching PassportWebCallbackHelper slot. It then takes the foreground activity from
 * ComboApplication, builds a base intent with getBaseIntent, adds page-specific extras and starts
 * it. If no activity is available it only logs an error, and the stored callback stays set while
 * no page opens. Every method, the two private helpers included, first checks the companion
 * runtimeDirector; when isRedirect returns true for that method's own index (0 to 10), the
 * arguments go to invocationDispatch and the body below is skipped.
 */
package com.torvovex.ui.custom

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.torvinor.module.passport.platform.os.IPassportOSWebHelper
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyWebViewAction
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IEmailRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITwitterSignInWebCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.UserCenterWebViewAction
import com.dalvivex.sdk.platform.SdkActivity
import java.io.Serializable

class PassportOSWebHelper : IPassportOSWebHelper {

    override fun showRiskVerifyWeb(
        actionTicket: String,
        actionType: RiskVerifyActionType,
        callback: IRiskVerifyCallback?
    ) {
        // Index 0 belongs to this method alone. Each method here uses its own index, from 0 for
        // showRiskVerifyWeb to 10 for getCurrentActivity.
        val director = runtimeDirector
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, actionTicket, actionType, callback)
            return
        }
        // The callback is stored before the activity lookup, so it is kept even when nothing is
        // launched. A later call replaces it, because the slot holds one value.
        PassportWebCallbackHelper.riskyVerifyCallback = callback
        val activity = getCurrentActivity()
        // apply returns the activity itself, so the elvis branch runs only when getCurrentActivity
        // returned null.
        activity?.apply {
            val intent = getBaseIntent(
                this,
                PassportConsts.RISKY_VERIFY
            )
            intent.putExtra(PassportConsts.PARAM_ACTION_TICKET, actionTicket)
            // The cast selects the Serializable overload of putExtra. It throws ClassCastException
            // at runtime if the value's class does not implement Serializable.
            intent.putExtra(PassportConsts.PARAM_ACTION_TYPE, actionType as Serializable)
            startActivity(intent)
        } ?: PassportLogUtil.e("PassportOSWebHelper showRiskVerifyWeb: activity is null", tag = "passport/web")
    }

    override fun showBindEmailWeb(
        bindEmailTicket: String,
        isAccountPwd: Boolean,
        callback: IBindEmailCallback
    ) {
        val director = runtimeDirector
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, bindEmailTicket, isAccountPwd, callback)
            return
        }
        // This callback parameter is non-null, so this method can never clear the slot. The
        // nullable variants, such as showForgotPasswordWeb, store null when given null.
        PassportWebCallbackHelper.bindEmailCallback = callback
        val activity = getCurrentActivity()
        activity?.apply {
            val intent = getBaseIntent(
                this,
                PassportConsts.BIND_EMAIL
            )
            intent.putExtra(PassportConsts.PARAM_BIND_EMAIL_TICKET, bindEmailTicket)
            // Uses the Boolean overload of putExtra, so the flag travels as a primitive extra
            // beside the ticket.
            intent.putExtra(PassportConsts.PARAM_BIND_EMAIL_IS_PWD, isAccountPwd)
            startActivity(intent)
        } ?: PassportLogUtil.e("PassportOSWebHelper showBindEmailWeb: activity is null", tag = "passport/web")
    }

    override fun showForgotPasswordWeb(accountName: String, callback: IForgotPasswordCallback?) {
        val director = runtimeDirector
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(2, this, accountName, callback)
            return
        }
        // Passing null stores null and clears any forgot-password callback set earlier.
        PassportWebCallbackHelper.forgotPasswordCallback = callback
        val activity = getCurrentActivity()
        activity?.apply {
            val intent = getBaseIntent(
                this,
                PassportConsts.FORGOT_PASSWORD
            )
            // The account name is the only page-specific input. An empty string is passed through
            // unchanged.
            intent.putExtra(PassportConsts.PARAM_ACCOUNT_NAME, accountName)
            startActivity(intent)
        } ?: PassportLogUtil.e("PassportOSWebHelper showForgotPasswordWeb: activity is null", tag = "passport/web")
    }

    override fun showTwitterSignInWeb(callback: ITwitterSignInWebCallback?) {
        val director = runtimeDirector
        if (director != null && director.isRedirect(3)) {
            director.invocationDispatch(3, this, callback)
            return
        }
        // Twitter sign-in takes no inputs, so the intent carries only the model and page extras
        // from getBaseIntent.
        PassportWebCallbackHelper.twitterSignInWebCallback = callback
        val activity = getCurrentActivity()
        activity?.apply {
            val intent = getBaseIntent(
                this,
                PassportConsts.TWITTER_SIGN_IN
            )
            startActivity(intent)
        } ?: PassportLogUtil.e("PassportOSWebHelper showTwitterSignInWeb: activity is null", tag = "passport/web")
    }

    override fun showVNRealnameWeb(actionTicket: String, callback: IVNRealnameCallback) {
        val director = runtimeDirector
        if (director != null && director.isRedirect(4)) {
            director.invocationDispatch(4, this, actionTicket, callback)
            return
        }
        PassportWebCallbackHelper.vnRealNameCallback = callback
        val activity = getCurrentActivity()
        activity?.apply {
            val intent = getBaseIntent(
                this,
                PassportConsts.VN_REAL_NAME
            )
            // Uses the same action_ticket key as risk verification. Only the web_page value tells
            // the two pages apart.
            intent.putExtra(PassportConsts.PARAM_ACTION_TICKET, actionTicket)
            startActivity(intent)
        } ?: PassportLogUtil.e("PassportOSWebHelper showVNRealnameWeb: activity is null", tag = "passport/web")
    }

    override fun showEmailRegisterWeb(callback: IEmailRegisterCallback?) {
        val director = runtimeDirector
        if (director != null && director.isRedirect(5)) {
            director.invocationDispatch(5, this, callback)
            return
        }
        // Stores the callback even when it is null, overwriting any earlier registration callback.
        PassportWebCallbackHelper.emailRegisterCallback = callback
        val activity = getCurrentActivity()
        activity?.apply {
            val intent = getBaseIntent(
                this,
                PassportConsts.REGISTER
            )
            startActivity(intent)
        } ?: PassportLogUtil.e("PassportOSWebHelper showEmailRegisterWeb: activity is null", tag = "passport/web")
    }

    override fun showUserCenterWeb(callback: ((UserCenterWebViewAction) -> Unit)?) {
        val director = runtimeDirector
        if (director != null && director.isRedirect(6)) {
            director.invocationDispatch(6, this, callback)
            return
        }
        // This slot holds a Kotlin function rather than a callback interface; it is stored
        // unchanged.
        PassportWebCallbackHelper.userCenterWebCallback = callback
        val activity = getCurrentActivity()
        activity?.apply {
            val intent = getBaseIntent(
                this,
                PassportConsts.USER_CENTER
            )
            startActivity(intent)
        } ?: PassportLogUtil.e("PassportOSWebHelper showUserCenterWeb: activity is null", tag = "passport/web")
    }

    override fun showAgeVerifyWeb(
        ageGatePayload: String,
        callback: ((AgeVerifyWebViewAction) -> Unit)?
    ) {
        val director = runtimeDirector
        if (director != null && director.isRedirect(7)) {
            director.invocationDispatch(7, this, ageGatePayload, callback)
            return
        }
        PassportWebCallbackHelper.ageVerifyWebCallback = callback
        val activity = getCurrentActivity()
        activity?.apply {
            val intent = getBaseIntent(
                this,
                PassportConsts.AGE_VERIFY
            )
            // The payload string is forwarded as given; nothing here parses or checks it.
            intent.putExtra(PassportConsts.PARAM_AGE_GATE_PAYLOAD, ageGatePayload)
            startActivity(intent)
        } ?: PassportLogUtil.e("PassportOSWebHelper showAgeVerifyWeb: activity is null", tag = "passport/web")
    }

    override fun openWebPage(url: String, isOpenNewWindow: Boolean) {
        val director = runtimeDirector
        if (director != null && director.isRedirect(8)) {
            director.invocationDispatch(8, this, url, isOpenNewWindow)
            return
        }
        // This method stores no callback in PassportWebCallbackHelper; it only launches the page.
        val activity = getCurrentActivity()
        activity?.apply {
            val intent = getBaseIntent(
                this,
                PassportConsts.PAGE_URL
            )
            // Carries the target URL and the new-window flag. The page value is page_url, placed
            // under the web_page key by getBaseIntent.
            intent.putExtra(PassportConsts.PARAM_URL, url)
            intent.putExtra(PassportConsts.PARAM_IS_OPEN_NEW_WINDOW, isOpenNewWindow)
            startActivity(intent)
        } ?: PassportLogUtil.e("PassportOSWebHelper openWebPage: activity is null", tag = "passport/web")
    }

    // Builds an intent that opens the passport web page inside SdkActivity
    private fun getBaseIntent(context: Context, page: String): Intent {
        // When index 9 is redirected, the director's return value is cast straight to Intent. It
        // must therefore return a non-null Intent, or the cast throws.
        val director = runtimeDirector
        if (director != null && director.isRedirect(9)) {
            return director.invocationDispatch(9, this, context, page) as Intent
        }
        return Intent(
            context,
            SdkActivity::class.java
        ).apply {
            // The model extra carries a fully qualified class name as a plain string. It is not
            // checked at compile time and must be changed if that class is renamed or moved.
            putExtra("model", "com.torvovex.ui.custom.PassportWebActivity")
            // The page value picks the page. For example, showForgotPasswordWeb passes
            // forgot_password here.
            putExtra(PassportConsts.WEB_PAGE, page)
            // Assigning flags replaces any earlier flags rather than adding to them. NEW_TASK lets
            // startActivity succeed even when the given Context is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }

    private fun getCurrentActivity(): Activity? {
        val director = runtimeDirector
        if (director != null && director.isRedirect(10)) {
            // Spreading ArrayHelper.EMPTY passes no arguments besides the receiver, matching this
            // method's empty parameter list.
            return director.invocationDispatch(10, this, *ArrayHelper.EMPTY) as Activity?
        }
        // Returns whatever ComboApplication reports as current. A null result makes every caller
        // log an error and skip the launch.
        return ComboApplication.getCurrentActivity()
    }

    companion object {
        @JvmField
        var runtimeDirector: RuntimeDirector? = null
    }
}
