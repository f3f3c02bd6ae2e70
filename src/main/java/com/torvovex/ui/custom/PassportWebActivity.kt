/*
 * Shows one of several account web pages inside an SDK-hosted activity. onCreate reads the
 * "web_page" extra, builds a PassportWebContainer and hands control to one loader, which loads the
 * matching page into the container's TorvoVexWebView. Each loader sets a
 * webContainerClosedListener and a web callback. Both report to the pending callback held on
 * PassportWebCallbackHelper, then clear that field, so a result is delivered at most once.
 * closePage waits for the container's closing animation, finishes the host activity and, for the
 * Twitter page, may post an empty token. Window-inset handling pads the page for the soft keyboard
 * and for a display cutout.
 */
package com.torvovex.ui.custom

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.support.basewebview.common.utils.ScreenUtils
import com.torvinor.support.basewebview.joypad.IJoyPadCloseEventProcessor
import com.landaRen.support.utils.ActivityManager
import com.landaRen.support.utils.LiuHaiScreenUtils
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.InvokeNotify
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyWebViewAction
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IEmailRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyWebCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITwitterSignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameWebViewCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.UserCenterWebViewAction
import com.landaren.platform.account.oversea.sdk.webview.TorvoVexWebView
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.TorvoVexWebviewThirdPartyType
import com.landaren.platform.account.oversea.sdk.webview.loadAgeVerifyWeb
import com.landaren.platform.account.oversea.sdk.webview.loadBindEmailWeb
import com.landaren.platform.account.oversea.sdk.webview.loadEmailRegisterWeb
import com.landaren.platform.account.oversea.sdk.webview.loadForgotPasswordWeb
import com.landaren.platform.account.oversea.sdk.webview.loadRiskVerifyWeb
import com.landaren.platform.account.oversea.sdk.webview.loadTwitterSignInWeb
import com.landaren.platform.account.oversea.sdk.webview.loadUserCenterWeb
import com.landaren.platform.account.oversea.sdk.webview.loadVNRealnameWeb
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.BaseActivity
import com.dalvivex.sdk.platform.module.bind.ThirdPartyBindManager
import com.dalvivex.sdk.platform.module.login.agent.TwitterLoginAgent

/**
 * 适配各种 h5 页面的 Activity
 */
internal class PassportWebActivity : BaseActivity, IJoyPadCloseEventProcessor {

    /**
     * Page key read from the "web_page" extra in onCreate. It selects the loader, and onClose
     * checks it again to decide on the Twitter token cleanup.
     */
    private var webPage: String? = null

    /**
     * All window, view and finish calls go through the wrapped sdkActivity, not through this
     * object.
     */
    constructor(sdkActivity: SdkActivity, intent: Intent) : super(sdkActivity, intent)


    /**
     * Fired when the user leaves the page through the close button, or through back with no web
     * history, rather than the page reporting a result. Each loader installs one that sends a
     * cancel to its pending callback.
     */
    interface OnWebContainerClosedListener {
        fun onClosed()
    }

    override fun onCreate() {
        super.onCreate()
        // A missing key finishes the host right away, without the closing animation, and notifies
        // no callback, because no loader has run.
        webPage = intent.getStringExtra("web_page")
        if (webPage == null) {
            PassportLogUtil.e(
                "PassportWebActivity web_page is null", path = "passport/web"
            )
            sdkActivity.finish()
            return
        }
        // contentView must be assigned before setKeyBoard and the loaders run, because they all
        // read this lateinit field.
        val container = PassportWebContainer(sdkActivity)
        sdkActivity.setContentView(container)
        contentView = container
        LiuHaiScreenUtils.deal(sdkActivity, true)
        setKeyBoard()
        // The header back button goes through onBackPressed, so it steps back through web history
        // before it closes anything.
        container.setBackOnClickListener {
            onBackPressed(false)
        }
        // The close button skips web history. The listener runs first so the pending callback gets
        // its cancel before the page closes, and closePage(false) never posts the empty Twitter
        // token.
        container.setCloseOnClickListener {
            webContainerClosedListener?.onClosed()
            closePage(false)
        }
        // Runs last, after the container and its click handlers are wired, so a loader that fails
        // validation can call closePage at once.
        openWebPage()
    }

    /**
     * Stays null for "page_url" and for unknown keys. In those cases closing the page notifies no
     * caller.
     */
    private var webContainerClosedListener: OnWebContainerClosedListener? = null

    /**
     * An unknown key is only logged: the page stays blank, no callback is notified, and the user
     * can still close it with the buttons.
     */
    private fun openWebPage() {
        when (webPage) {
            "forgot_password" -> openForgotPasswordWebPage()
            "bind_email" -> openBindEmailWebPage()
            "user_center" -> openUserCenterWebPage()
            "risky_verify" -> openRiskyVerifyWebPage()
            "register" -> openRegisterWebPage()
            "vn_real_name" -> openVNRealNameWebPage()
            "twitter_sign_in" -> openTwitterSignInWebPage()
            "age_verify" -> openAgeVerifyWebPage()
            "page_url" -> openWebPageByURL()
            else -> PassportLogUtil.e(
                "PassportWebActivity openWebPage not found: $webPage", path = "passport/web"
            )
        }
    }


    /**
     * Logs and returns null when the container's view is not a TorvoVexWebView; every loader then
     * skips loading and the page stays blank.
     */
    private fun getTorvoVexWebView(): TorvoVexWebView? {
        return (contentView.webView as? TorvoVexWebView) ?: run {
            PassportLogUtil.e("PassportWebActivity getTorvoVexWebView is null", path = "passport/web")
            null
        }
    }

    /**
     * The "is_open_new_window" flag is stored before the URL check, so onDestroy sees it even when
     * the page closes at once. An empty URL is treated like a missing one.
     */
    private fun openWebPageByURL() {
        val intent = intent
        val url = intent.getStringExtra("url")
        isOpenNewWindow = intent.getBooleanExtra("is_open_new_window", false)
        if (url.isNullOrEmpty()) {
            PassportLogUtil.e("PassportWebActivity openWebPageByURL url is null", path = "passport/web")
            closePage(false)
            return
        }

        getTorvoVexWebView()?.loadUrl(url)
    }

    /**
     * There are three ways out. onError and onClose report failure and close with the flag true,
     * which posts an empty "twitter_token" through onClose. onSuccess passes the token and closes
     * with the flag false. The same callback object is also handed to
     * PassportTwitterSignInWebViewClient.
     */
    private fun openTwitterSignInWebPage() {
        webContainerClosedListener = object : OnWebContainerClosedListener {
            override fun onClosed() {
                // Read, notify, then clear: a second exit, such as the close button after an
                // error, finds null and notifies nothing.
                PassportWebCallbackHelper.twitterSignInWebCallback.also {
                    it?.onFailure()
                }
                PassportWebCallbackHelper.twitterSignInWebCallback = null
                PassportLogUtil.d("PassportWebActivity openTwitterSignInWebPage onWebContainerClosed")
            }

        }
        val callback = object : ITwitterSignInCallback {
            override fun onError() {
                PassportWebCallbackHelper.twitterSignInWebCallback.also {
                    it?.onFailure()
                }
                PassportWebCallbackHelper.twitterSignInWebCallback = null
                closePage(true)
            }


            override fun onClose(code: Int) {
                PassportWebCallbackHelper.twitterSignInWebCallback.also {
                    it?.onFailure()
                }
                PassportWebCallbackHelper.twitterSignInWebCallback = null
                closePage(true)
            }

            // This does not close the page; it swaps the container to its error view, and the user
            // leaves through back or close.
            override fun onShowErrorPage() {
                showErrorPage()
            }

            override fun onSuccess(accessToken: String) {
                PassportWebCallbackHelper.twitterSignInWebCallback.also {
                    it?.onSuccess(accessToken)
                }
                PassportWebCallbackHelper.twitterSignInWebCallback = null
                closePage(false)
            }
        }
        getTorvoVexWebView()?.also {
            it.loadTwitterSignInWeb(
                callback,
                PassportTwitterSignInWebViewClient(callback)
            )
        }
    }

    /**
     * Without "account_name" the pending callback gets -20451 and the page closes before any
     * listener is set.
     */
    private fun openForgotPasswordWebPage() {
        val intent = intent
        val accountName = intent.getStringExtra("account_name")
        if (accountName == null) {
            PassportLogUtil.e(
                "PassportWebActivity openForgotPasswordWebPage accountName is null",
                path = "passport/web"
            )
            PassportWebCallbackHelper.forgotPasswordCallback.also {
                it?.onClose(-20451)
            }
            PassportWebCallbackHelper.forgotPasswordCallback = null
            closePage(false)
            return
        }
        // Set only after validation succeeds, unlike the bind-email and risk-verify loaders, which
        // set it before their checks.
        webContainerClosedListener = object : OnWebContainerClosedListener {
            override fun onClosed() {
                PassportWebCallbackHelper.forgotPasswordCallback.also {
                    it?.onClose(-20451)
                }
                PassportWebCallbackHelper.forgotPasswordCallback = null
                PassportLogUtil.d("PassportWebActivity openForgotPasswordWebPage onWebContainerClosed")
            }

        }


        getTorvoVexWebView()?.also {
            it.loadForgotPasswordWeb(accountName, object : IForgotPasswordCallback {

                override fun onClose(code: Int) {
                    PassportWebCallbackHelper.forgotPasswordCallback.also {
                        it?.onClose(code)
                    }
                    PassportWebCallbackHelper.forgotPasswordCallback = null
                    closePage(false)
                }

                override fun onSuccess(account: String) {
                    PassportWebCallbackHelper.forgotPasswordCallback.also {
                        it?.onSuccess(account)
                    }
                    PassportWebCallbackHelper.forgotPasswordCallback = null
                    closePage(false)
                }
            })
        }
    }

    /**
     * This callback has only onClose, so the page reports its outcome to the caller through the
     * code alone.
     */
    private fun openBindEmailWebPage() {
        webContainerClosedListener = object : OnWebContainerClosedListener {

            override fun onClosed() {
                PassportWebCallbackHelper.bindEmailCallback.also {
                    it?.onClose(-20451)
                }
                PassportWebCallbackHelper.bindEmailCallback = null
                PassportLogUtil.d("PassportWebActivity openBindEmailWebPage onWebContainerClosed")
            }
        }
        val intent = intent
        val ticket = intent.getStringExtra("bind_email_ticket")
        // When the extra is absent, isPwd defaults to false. Only the ticket is required.
        val isPwd = intent.getBooleanExtra("bind_email_is_pwd", false)
        if (ticket == null) {
            PassportLogUtil.e("PassportWebActivity openBindEmailWebPage ticket is null", path = "passport/web")
            PassportWebCallbackHelper.bindEmailCallback.also {
                it?.onClose(-20451)
            }
            PassportWebCallbackHelper.bindEmailCallback = null
            closePage(false)
            return
        }
        getTorvoVexWebView()?.also { webView ->
            webView.loadBindEmailWeb(ticket, isPwd, object : IBindEmailCallback {

                override fun onClose(code: Int) {
                    PassportWebCallbackHelper.bindEmailCallback.also {
                        it?.onClose(code)
                    }
                    PassportWebCallbackHelper.bindEmailCallback = null
                    closePage(false)
                }
            })
        }
    }

    /**
     * Needs no intent extras. A success forwards both the account and the auth ticket.
     */
    private fun openRegisterWebPage() {
        webContainerClosedListener = object : OnWebContainerClosedListener {

            override fun onClosed() {
                PassportLogUtil.d("PassportWebActivity openRegisterWebPage onWebContainerClosed")
                PassportWebCallbackHelper.emailRegisterCallback.also {
                    it?.onClose(-20451)
                }
                PassportWebCallbackHelper.emailRegisterCallback = null
            }

        }



        getTorvoVexWebView()?.also { webView ->
            webView.loadEmailRegisterWeb(object : IEmailRegisterCallback {
                override fun onClose(code: Int) {
                    PassportWebCallbackHelper.emailRegisterCallback.also {
                        it?.onClose(code)
                    }
                    PassportWebCallbackHelper.emailRegisterCallback = null
                    closePage(false)
                }

                override fun onSuccess(account: String, authTicket: String) {
                    PassportWebCallbackHelper.emailRegisterCallback.also {
                        it?.onSuccess(account, authTicket)
                    }
                    PassportWebCallbackHelper.emailRegisterCallback = null
                    closePage(false)
                }
            })
        }
    }

    private fun openVNRealNameWebPage() {
        webContainerClosedListener = object : OnWebContainerClosedListener {
            override fun onClosed() {
                PassportLogUtil.d("PassportWebActivity openVNRealNameWebPage onWebContainerClosed")
                PassportWebCallbackHelper.vnRealNameCallback.also {
                    it?.onClose(-20451)
                }
                PassportWebCallbackHelper.vnRealNameCallback = null
            }
        }

        // Reads the same "action_ticket" key as the risk-verify loader.
        val ticket = intent.getStringExtra("action_ticket")
        if (ticket == null) {
            PassportLogUtil.e("PassportWebActivity openVNRealNameWebPage ticket is null", path = "passport/web")
            PassportWebCallbackHelper.vnRealNameCallback.also {
                it?.onClose(-20451)
            }
            PassportWebCallbackHelper.vnRealNameCallback = null
            closePage(false)
            return
        }
        getTorvoVexWebView()?.also { webView ->
            webView.loadVNRealnameWeb(ticket, object : IVNRealnameWebViewCallback {

                override fun onClose(code: Int) {
                    PassportWebCallbackHelper.vnRealNameCallback.also {
                        it?.onClose(code)
                    }
                    PassportWebCallbackHelper.vnRealNameCallback = null
                    closePage(false)
                }

                override fun onSuccess() {
                    PassportLogUtil.d("PassportWebActivity openVNRealNameWebPage onSuccess")
                    PassportWebCallbackHelper.vnRealNameCallback.also {
                        it?.onSuccess()
                    }
                    PassportWebCallbackHelper.vnRealNameCallback = null
                    closePage(false)
                }
            })
        }
    }

    /**
     * Needs both "action_ticket" and a serializable "action_type". Either one missing sends -20451
     * and closes the page before loading.
     */
    private fun openRiskyVerifyWebPage() {
        webContainerClosedListener = object : OnWebContainerClosedListener {
            override fun onClosed() {
                PassportWebCallbackHelper.riskyVerifyCallback.also {
                    it?.onClose(-20451)
                }
                PassportWebCallbackHelper.riskyVerifyCallback = null
                PassportLogUtil.d("PassportWebActivity openRiskyVerifyWebPage onWebContainerClosed")
            }
        }
        val intent = intent
        val ticket = intent.getStringExtra("action_ticket")
        if (ticket == null) {
            PassportLogUtil.e("PassportWebActivity openRiskyVerifyWebPage ticket is null", path = "passport/web")
            PassportWebCallbackHelper.riskyVerifyCallback.also {
                it?.onClose(-20451)
            }
            PassportWebCallbackHelper.riskyVerifyCallback = null
            closePage(false)
            return
        }
        // The safe cast means a value of another type is handled exactly like a missing one.
        val actionType =
            intent.getSerializableExtra("action_type") as? RiskVerifyActionType
        if (actionType == null) {
            PassportLogUtil.e(
                "PassportWebActivity openRiskyVerifyWebPage actionType is null",
                path = "passport/web"
            )
            PassportWebCallbackHelper.riskyVerifyCallback.also {
                it?.onClose(-20451)
            }
            PassportWebCallbackHelper.riskyVerifyCallback = null
            closePage(false)
            return
        }
        getTorvoVexWebView()?.also {
            it.loadRiskVerifyWeb(ticket, actionType, object : IRiskVerifyWebCallback {

                override fun onClose(code: Int) {
                    PassportLogUtil.d("PassportWebActivity onClose code: $code")
                    PassportWebCallbackHelper.riskyVerifyCallback.also {
                        it?.onClose(code)
                    }
                    PassportWebCallbackHelper.riskyVerifyCallback = null
                    closePage(false)
                }

                override fun onVerifySuccess() {
                    PassportLogUtil.d("PassportWebActivity onVerifySuccess")
                    PassportWebCallbackHelper.riskyVerifyCallback.also {
                        it?.onVerifySuccess()
                    }
                    PassportWebCallbackHelper.riskyVerifyCallback = null
                    closePage(false)
                }
            })
        }

    }

    /**
     * Unlike the other loaders, this callback can fire several times before it is cleared, because
     * NeedGetThirdToken keeps the page open.
     */
    private fun openUserCenterWebPage() {
        webContainerClosedListener = object : OnWebContainerClosedListener {

            override fun onClosed() {
                PassportWebCallbackHelper.userCenterWebCallback.also {
                    it?.invoke(UserCenterWebViewAction.Close(-20451))
                }
                PassportWebCallbackHelper.userCenterWebCallback = null
                PassportLogUtil.d("PassportWebActivity openRiskyVerifyWebPage onWebContainerClosed")
            }
        }



        // 将支持的第三方登录标识转换为 h5 页面使用的第三方类型，未知标识忽略
        val opocOtherPlatList = arrayListOf<TorvoVexWebviewThirdPartyType>()
        val supportOtherLoginList: MutableList<String> =
            SdkConfig.getInstance().initConfig.supportOtherLogin().toMutableList()
        // Example: ["gl", "xx", "tw"] becomes [GOOGLE, TWITTER]. Order is kept, and duplicate
        // entries would be added twice.
        supportOtherLoginList.forEach { otherLogin ->
            when (otherLogin) {
                "tw" -> TorvoVexWebviewThirdPartyType.TWITTER
                "gl" -> TorvoVexWebviewThirdPartyType.GOOGLE
                "fb" -> TorvoVexWebviewThirdPartyType.FACEBOOK
                else -> null
            }
                ?.let { enumValue ->
                    opocOtherPlatList.add(enumValue)
                }
        }


        // The value is true only when the current account entity exists and its type equals 3. A
        // null entity gives false.
        val isMiHoYoAccount =
            SdkConfig.getInstance().currentAccountEntity?.type == 3

        getTorvoVexWebView()?.also { webView ->
            webView.loadUserCenterWeb(isMiHoYoAccount, opocOtherPlatList) {
                // Account-state actions and Close are terminal: they forward, clear the callback
                // and close the page. Any action not listed is dropped.
                when (it) {
                    // 账号状态变化或页面关闭：回调结果并关闭页面
                    UserCenterWebViewAction.AccountDeleted,
                    UserCenterWebViewAction.AccountSwitched,
                    UserCenterWebViewAction.TokenInvalid,
                    UserCenterWebViewAction.PasswordChanged,
                    UserCenterWebViewAction.TokenInvalid,
                    UserCenterWebViewAction.ExchangeTokenFailure,
                    is UserCenterWebViewAction.Close -> {
                        PassportWebCallbackHelper.userCenterWebCallback.also { callback ->
                            callback?.invoke(it)
                        }
                        PassportWebCallbackHelper.userCenterWebCallback = null

                        closePage(false)
                    }
                    // 需要获取第三方 token：只回调，页面保持打开
                    is UserCenterWebViewAction.NeedGetThirdToken -> {
                        // The callback is not cleared here, so a later Close or account action can
                        // still reach the same caller.
                        PassportWebCallbackHelper.userCenterWebCallback.also { callback ->
                            callback?.invoke(it)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Needs "age_gate_payload". Only Close actions from the page are forwarded, and other action
     * kinds are ignored.
     */
    private fun openAgeVerifyWebPage() {
        webContainerClosedListener = object : OnWebContainerClosedListener {

            override fun onClosed() {
                PassportWebCallbackHelper.ageVerifyWebCallback.also {
                    it?.invoke(AgeVerifyWebViewAction.Close(-20451))
                }
                PassportWebCallbackHelper.ageVerifyWebCallback = null
                PassportLogUtil.d("PassportWebActivity openAgeVerifyWebPage onWebContainerClosed")
            }
        }
        val intent = intent
        val ageGatePayload = intent.getStringExtra("age_gate_payload")
        if (ageGatePayload == null) {
            PassportLogUtil.e(
                "PassportWebActivity openAgeVerifyWebPage ageGatePayload is null",
                path = "passport/web"
            )
            PassportWebCallbackHelper.ageVerifyWebCallback.also {
                it?.invoke(AgeVerifyWebViewAction.Close(-20451))
            }
            PassportWebCallbackHelper.ageVerifyWebCallback = null
            closePage(false)
            return
        }
        getTorvoVexWebView()?.also { webView ->
            webView.loadAgeVerifyWeb(ageGatePayload) {
                when (it) {
                    is AgeVerifyWebViewAction.Close -> {
                        PassportWebCallbackHelper.ageVerifyWebCallback.also { callback ->
                            callback?.invoke(it)
                        }
                        PassportWebCallbackHelper.ageVerifyWebCallback = null
                        closePage(false)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Assigned in onCreate only after the "web_page" check passes. onBackPressed, closePage and
     * the inset code read it, so they must not run before that point.
     */
    private lateinit var contentView: PassportWebContainer

    /**
     * Only the "page_url" path sets this. When it is true, onDestroy skips unregistering from
     * ActivityManager.
     */
    private var isOpenNewWindow = false

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to ThirdPartyBindManager, so bind flows started from a page receive
        // their activity results.
        ThirdPartyBindManager.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Sent on every destroy, whichever page was shown.
        InvokeNotify.notify("uniwebview", "uniwebview://close")
        if (!isOpenNewWindow) {
            ActivityManager.getInstance().onDestroy(javaClass.name, mSdkActivity)
        }
    }

    override fun onBackPressed(clearTop: Boolean) {
        // clearTop is not used. Back first walks web history. Only at the first page does it
        // cancel through the listener and close with the flag true.
        if (contentView.webView.canGoBack()) {
            contentView.webView.goBack()
        } else {
            webContainerClosedListener?.onClosed()
            closePage(true)
        }
    }

    override fun interceptBackPressed(): Boolean {
        // Returning true tells the caller that back was consumed here, so no default handling
        // follows.
        onBackPressed(false)
        return true
    }

    fun showErrorPage() {
        // Public so callers, such as the Twitter callback, can switch to the error view without
        // closing the page.
        contentView.showErrorPage()
    }


    /**
     * Runs after finish, inside the animation callback. Example: the Twitter page's onError calls
     * closePage(true), and this posts an Intent with an empty "twitter_token" as
     * TwitterLoginAgent's pendingIntent. The same flag on any other page does nothing.
     */
    private fun onClose(clearTwitterIfNeed: Boolean) {
        PassportLogUtil.d("PassportWebActivity onClose")
        if (clearTwitterIfNeed && "twitter_sign_in" == webPage) {
            val loginIntent = Intent()
            loginIntent.putExtra("twitter_token", "")
            TwitterLoginAgent.getInstance().pendingIntent = loginIntent
        }

    }

    private fun closePage(clearTwitterIfNeed: Boolean) {
        // The finish check lets two closes in a row finish the host only once, while onClose still
        // runs for each of them.
        contentView.closeAfterAnimation {
            if (!sdkActivity.isFinishing) {
                sdkActivity.finish()
            }
            onClose(clearTwitterIfNeed)
        }
    }

    /**
     * 根据软键盘高度调整页面底部内边距，低版本系统使用 adjustResize
     */
    private fun setKeyBoard() {
        // On API 30 and above the decor view stops fitting system windows, and the root view pads
        // itself by the IME inset instead. For example, a 900px keyboard gives a bottom padding of
        // 900, and hiding it resets the padding to 0. The insets are returned unchanged. Older
        // versions fall back to adjustResize with the keyboard hidden at start.
        if (Build.VERSION.SDK_INT >= 30) {
            val window = sdkActivity.window
            window?.decorView?.fitsSystemWindows = false
            contentView.rootView.setOnApplyWindowInsetsListener { view: View, insets: WindowInsets ->
                val i =
                    insets.getInsets(WindowInsets.Type.ime()).bottom

                contentView.rootView
                    .setPadding(0, 0, 0, i)

                // Called on each inset dispatch, so the cutout adjustment is reapplied whenever
                // insets change.
                processCompat(insets)
                insets
            }
        } else {
            val window = sdkActivity.window
            window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        }
    }


    /**
     * Acts only on API 28 and above, when the window uses short-edges cutout mode and SDKConfig's
     * activity requests portrait. Otherwise the navigation bar keeps its layout height.
     */
    private fun processCompat(windowInsets: WindowInsets) {
        // API >= 28
        val window = sdkActivity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (window.attributes.layoutInDisplayCutoutMode == LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                && SDKConfig.instance.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ) {
                val cutout = windowInsets.displayCutout
                if (cutout == null) {
                    LogUtils.e("cutout==null, is not notch screen")
                } else {
                    val rects = cutout.boundingRects
                    if (rects == null || rects.size == 0) {
                        LogUtils.d("不支持刘海")
                    } else {
                        // adaptLiuhai sets absolute values from the same cutout, so running it
                        // once per rect leaves the same final height and padding.
                        for (rect in rects) {
                            adaptLiuhai(cutout)
                        }
                    }
                }
            }
        }
    }


    private fun adaptLiuhai(cutout: DisplayCutout) {
        // Posted so it runs after the navigation bar is attached and laid out.
        contentView.navigationBar.post {
            // Example: if getPx returns 264 and safeInsetTop is 80, the bar becomes 344 tall with
            // 80 top padding, which keeps its content below the cutout.
            contentView.navigationBar.layoutParams.height =
                ScreenUtils.getPx(sdkActivity, 88) + cutout.safeInsetTop
            contentView.navigationBar.setPadding(0, cutout.safeInsetTop, 0, 0)
        }
    }

    override fun onExitAnim() {
        // When webview animation is enabled, the activity closes with no enter animation and a
        // fade-out. Otherwise the base exit animation runs.
        if (ComboInternal.info().webviewAnimationEnable) {
            sdkActivity.overridePendingTransition(0, android.R.anim.fade_out)
        } else {
            super.onExitAnim()
        }
    }

    /**
     * A joypad close is treated like back: web history first, then cancel and close. Returning
     * true marks the event as handled.
     */
    override fun onJoyPadCloseEvent(): Boolean {
        onBackPressed(false)
        return true
    }
}
