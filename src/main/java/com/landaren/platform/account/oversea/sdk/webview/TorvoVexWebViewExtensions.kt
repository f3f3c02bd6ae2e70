/*
 * Drives the account web pages shown in a TorvoVexWebView. Each load function builds any JSON
 * payload the page will ask for, registers named JavaScript bridges in the shared JsFactory
 * registry, installs a back handler, and only then loads a URL obtained from
 * TorvoVexWebUrlManager. Control returns to native code in one of three ways: the page calls
 * closeWeb, the page calls resultCallback with an outcome, or the back handler runs. Each path
 * ends in the caller's callback. Several flows register bridges under the same fixed names, and
 * their closeWeb and resultCallback handlers unregister those names before notifying the caller.
 * The two Twitter V2 helpers only build and return a URL.
 */
package com.landaren.platform.account.oversea.sdk.webview

import com.landaren.platform.account.oversea.sdk.TorvoVexNonUI
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.name
import com.landaren.platform.account.oversea.sdk.manager.AccountManager
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyWebViewAction
import com.landaren.platform.account.oversea.sdk.manager.callback.ExchangeTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IEmailRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyWebCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITwitterSignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameWebViewCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.UserCenterWebViewAction
import com.landaren.platform.account.oversea.sdk.webview.js.JsFactory
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.CloseWebBridge
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.ErrorCallbackBridge
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.GetActionTicketInfoBridge
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.GetHTTPRequestHeadersBridge
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.GetThirdTokenBridge
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.TorvoVexWebviewThirdPartyType
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.WebNotifyBridge
import com.landaren.platform.account.oversea.sdk.webview.webclient.TwitterSignInWebClientWrapper
import com.landaren.platform.utilities.URLUtils
import org.json.JSONObject

/**
 * Opens the forgot-password page with accountName prefilled through the ticket payload.
 * accountName defaults to an empty string, and callback may be null, in which case every outcome
 * is still handled but no one is notified.
 */
fun TorvoVexWebView.loadForgotPasswordWeb(
    accountName: String = "",
    callback: IForgotPasswordCallback? = null,
) {
    val actionTicketInfoData = JSONObject().apply {
        put("actionType", "forget_password")
        put(
            "meta",
            JSONObject().apply {
                put("account", accountName)
            })
    }

    // All bridges are registered before loadUrl so that they already exist when the page script
    // starts calling them.
    JsFactory.register(
        "getActionTicketInfo",
        GetActionTicketInfoBridge(
            this,
            actionTicketInfoData
        )
    )

    // closeWeb tears down the bridges first and then reports the fixed code -20451 to the caller.
    JsFactory.register(
        "closeWeb",
        CloseWebBridge(
            this
        ) {
            unRegisterForgotPasswordBridges()

            callback?.onClose(-20451)
        }
    )

    JsFactory.register(
        "getHTTPRequestHeaders",
        GetHTTPRequestHeadersBridge(
            this
        )
    )

    // Any resultCallback call counts as success, whatever type or retCode the page sends; only the
    // account field is read.
    JsFactory.register(
        "resultCallback",
        WebNotifyBridge(
            this,
            object : WebNotifyBridge.IWebNotifyBridgeCallback {
                override fun onResultCallbackResult(
                    type: WebNotifyBridge.ResultCallbackType,
                    retCode: Int,
                    dataJsonObject: JSONObject?
                ) {
                    unRegisterForgotPasswordBridges()

                    // optString yields an empty string when the key is missing, and the elvis
                    // covers a null payload, so onSuccess always receives a non-null string.
                    val account = dataJsonObject?.optString("account") ?: ""

                    callback?.onSuccess(account)

                    LogUtils.i(
                        "WebNotifyBridge.forget_password, callback success with $account",
                        tag = "web/forgetPwd/success",
                        module = Module.API
                    )
                }
            },
        )
    )

    // The back handler forwards the code it is given and unregisters nothing, unlike closeWeb and
    // resultCallback.
    this.setDefaultCustomBackProcessor {
        callback?.onClose(it)
    }

    this.loadUrl(TorvoVexWebUrlManager[ForgotPwdUrl::class.java].url())
}

/**
 * Removes by name the four bridges that loadForgotPasswordWeb registers; the bind-email,
 * risk-verify and VN real-name flows reuse the same four names.
 */
private fun unRegisterForgotPasswordBridges() {
    JsFactory.unRegister("getActionTicketInfo")

    JsFactory.unRegister("closeWeb")

    JsFactory.unRegister("resultCallback")

    JsFactory.unRegister("getHTTPRequestHeaders")
}



/**
 * This and the three static pages below need no bridges or callbacks; each one just loads the URL
 * produced for its URL class.
 */
fun TorvoVexWebView.loadUserAgreementWeb() {
    val url = TorvoVexWebUrlManager[UserAgreementUrl::class.java].url()
    this.loadUrl(url)
}

fun TorvoVexWebView.loadPrivacyAgreementWeb() {
    val url = TorvoVexWebUrlManager[PrivacyAgreementUrl::class.java].url()
    this.loadUrl(url)
}

fun TorvoVexWebView.loadHelpCenterWeb() {
    val url = TorvoVexWebUrlManager[FrequentAskedQuestionsUrl::class.java].url()
    this.loadUrl(url)
}

fun TorvoVexWebView.loadKoreaUserAgreementAbstractWeb() {
    val url = TorvoVexWebUrlManager[KoreaUserAgreementAbstractUrl::class.java].url()
    this.loadUrl(url)
}

/**
 * Opens the Twitter sign-in page and replaces the view's WebViewClient, using webClient if the
 * caller passed one and otherwise a wrapper built from callback. Only the header bridge is
 * registered, so there is no closeWeb or resultCallback path here.
 */
fun TorvoVexWebView.loadTwitterSignInWeb(
    callback: ITwitterSignInCallback? = null,
    webClient: TwitterSignInWebClientWrapper? = null,
) {
    JsFactory.register(
        "getHTTPRequestHeaders",
        GetHTTPRequestHeadersBridge(this)
    )

    // 覆写 WebViewClient
    this.webViewClient = webClient ?: TwitterSignInWebClientWrapper(callback)

    // Back presses report their code through callback.onClose even when a custom webClient was
    // supplied.
    this.setDefaultCustomBackProcessor {
        callback?.onClose(it)
    }

    val url = TorvoVexWebUrlManager[TwitterSignInUrl::class.java].url()
    this.loadUrl(url)
}

// 只返回拼装好的 URL，不加载
fun loadTwitterSignInV2Web(messageId: String): String {
    // The indexed get takes extra arguments after the URL class; messageId is the single extra
    // argument here. Nothing is loaded, and the caller decides what to do with the returned
    // string.
    val url = TorvoVexWebUrlManager[
        TwitterSignInV2Url::class.java,
        messageId
    ].url()
    LogUtils.d("loadTwitterSignInV2Web, url: $url", tag = "web/twitterSignInV2", module = Module.API)
    return url
}

/**
 * Works like loadTwitterSignInV2Web but builds from CommunityTwitterSignInV2Url; it also only
 * returns the URL.
 */
fun hylTwitterSignInV2Web(messageId: String): String {
    val url = TorvoVexWebUrlManager[
        CommunityTwitterSignInV2Url::class.java,
        messageId
    ].url()
    LogUtils.d("loadTwitterSignInV2Web, url: $url", tag = "web/twitterSignInV2", module = Module.API)
    return url
}



/**
 * Opens the bind-email page for bindEmailTicket; isAccountPwd selects the scene sent to the page.
 */
fun TorvoVexWebView.loadBindEmailWeb(
    bindEmailTicket: String,
    isAccountPwd: Boolean,
    callback: IBindEmailCallback? = null,
) {

    val actionTicketInfoData = JSONObject().apply {
        put("actionType", "bind_email")
        put("actionTicket", bindEmailTicket)
        put(
            "meta",
            JSONObject().apply {
                // true gives "loginByPassword" and false gives "loginByThird"; for example,
                // isAccountPwd=false yields meta {"scene":"loginByThird"}.
                put("scene", if (isAccountPwd) "loginByPassword" else "loginByThird")
            })
    }



    JsFactory.register(
        "getActionTicketInfo",
        GetActionTicketInfoBridge(
            this,
            actionTicketInfoData
        )
    )

    JsFactory.register(
        "getHTTPRequestHeaders",
        GetHTTPRequestHeadersBridge(
            this
        )
    )

    JsFactory.register(
        "closeWeb",
        CloseWebBridge(this) {
            unRegisterBindEmailBridges()

            callback?.onClose(-20451)
        }
    )

    // A result from this page reaches the caller as onClose(-20451), the same code closeWeb sends,
    // so the two outcomes share one code.
    JsFactory.register(
        "resultCallback",
        WebNotifyBridge(
            this,
            object : WebNotifyBridge.IWebNotifyBridgeCallback {
                override fun onResultCallbackResult(
                    type: WebNotifyBridge.ResultCallbackType,
                    retCode: Int,
                    dataJsonObject: JSONObject?
                ) {
                    unRegisterBindEmailBridges()

                    callback?.onClose(-20451)

                    LogUtils.i("WebNotifyBridge.bind_email: onClose() is called", tag = "web/bindEmail/onClose", module = Module.API)
                }
            },
        )
    )

    // Back presses pass their own code to onClose without unregistering the bridges.
    this.setDefaultCustomBackProcessor {
        callback?.onClose(it)
    }

    this.loadUrl(TorvoVexWebUrlManager[BindEmailUrl::class.java].url())
}

private fun unRegisterBindEmailBridges() {
    JsFactory.unRegister("getActionTicketInfo")

    JsFactory.unRegister("closeWeb")

    JsFactory.unRegister("resultCallback")

    JsFactory.unRegister("getHTTPRequestHeaders")
}

/**
 * Asks the page to handle back by publishing an accountActionBack event through its JS SDK object.
 * evaluateJavascript hands the script's result to the lambda as a JSON string, so a script that
 * returns nothing yields the text "null".
 */
private fun sendBackEvent(
    view: TorvoVexWebView,
    callback: IRiskVerifyWebCallback?
) {
    view.evaluateJavascript("javascript:miHoYoGameJSSDK.publish({type:'accountActionBack'})") {
        // the page did not handle the back event
        if (it.isNullOrEmpty() || it == "null") {
            callback?.onClose(-20452)
        }
    }
    // This log runs right after the call and before the lambda, because evaluateJavascript
    // delivers its result asynchronously.
    LogUtils.i("RiskVerify js evaluate called, accountActionBack", tag = "web/riskVerify/back", module = Module.API)
}

/**
 * Opens the risk-verification page for actionTicket; actionType is used only to fill in the
 * tracking info.
 */
fun TorvoVexWebView.loadRiskVerifyWeb(
    actionTicket: String,
    actionType: RiskVerifyActionType,
    callback: IRiskVerifyWebCallback? = null,
) {
    // The payload has the shape
    // {"actionType":"verify_for_component","actionTicket":...,"meta":{"trackingInfo":{"uiactionType":"login","uisubActionType":...}}},
    // where only uisubActionType varies with actionType.
    val actionTicketInfoData = JSONObject().apply {
        put("actionType", "verify_for_component")
        put("actionTicket", actionTicket)
        put("meta", JSONObject().apply {
            put("trackingInfo", JSONObject().apply {
                put("uiactionType", "login") // 写死 login
                put("uisubActionType", actionType.toUisubActionType())
            })
        })
    }

    JsFactory.register(
        "getHTTPRequestHeaders",
        GetHTTPRequestHeadersBridge(this)
    )

    JsFactory.register(
        "getActionTicketInfo",
        GetActionTicketInfoBridge(this, actionTicketInfoData)
    )

    JsFactory.register(
        "closeWeb",
        CloseWebBridge(this) {
            unRegisterRiskVerifyBridges()

            callback?.onClose(-20451)

            LogUtils.i("onClose() is called", tag = "web/riskVerify/onClose", module = Module.API)
        }
    )

    // Any result counts as a passed check, whatever type or retCode arrives.
    JsFactory.register(
        "resultCallback",
        WebNotifyBridge(
            this,
            object : WebNotifyBridge.IWebNotifyBridgeCallback {
                override fun onResultCallbackResult(
                    type: WebNotifyBridge.ResultCallbackType,
                    retCode: Int,
                    dataJsonObject: JSONObject?
                ) {
                    unRegisterRiskVerifyBridges()

                    callback?.onVerifySuccess()

                    LogUtils.i("WebNotifyBridge.security_verification: onVerifySuccess() is called", tag = "web/riskVerify/onVerifySuccess", module = Module.API)
                }
            },
        )
    )

    this.setDefaultCustomBackProcessor {
        callback?.onClose(it)
    }

    this.loadUrl(
        TorvoVexWebUrlManager[RiskVerifyUrl::class.java].url()
    )
}

private fun unRegisterRiskVerifyBridges() {
    JsFactory.unRegister("getActionTicketInfo")

    JsFactory.unRegister("closeWeb")

    JsFactory.unRegister("resultCallback")

    JsFactory.unRegister("getHTTPRequestHeaders")
}


/**
 * callback is non-null in this flow, so every path calls it directly.
 */
fun TorvoVexWebView.loadVNRealnameWeb(
    actionTicket: String,
    callback: IVNRealnameWebViewCallback,
) {
    JsFactory.register(
        "getHTTPRequestHeaders",
        GetHTTPRequestHeadersBridge(this)
    )

    // Unlike the other ticket payloads, this one carries no meta object.
    val actionTicketInfoData = JSONObject().apply {
        put("actionType", "real_name")
        put("actionTicket", actionTicket)
    }

    JsFactory.register(
        "getActionTicketInfo",
        GetActionTicketInfoBridge(this, actionTicketInfoData)
    )

    JsFactory.register(
        "closeWeb",
        CloseWebBridge(this) {
            unRegisterVNRealnameBridges()

            callback.onClose(-20451)
        }
    )

    JsFactory.register(
        "resultCallback",
        WebNotifyBridge(
            this,
            object : WebNotifyBridge.IWebNotifyBridgeCallback {
                override fun onResultCallbackResult(
                    type: WebNotifyBridge.ResultCallbackType,
                    retCode: Int,
                    dataJsonObject: JSONObject?
                ) {
                    unRegisterVNRealnameBridges()

                    callback.onSuccess()

                    LogUtils.i("WebNotifyBridge.vn_real_name: onSuccess() is called", tag = "web/vnRealname/onSuccess", module = Module.API)

                }
            },
        )
    )

    this.setDefaultCustomBackProcessor {
        callback.onClose(it)
    }

    // The page loads only after the header, ticket, close and result bridges are in place.
    this.loadUrl(TorvoVexWebUrlManager[VNRealnameUrl::class.java].url())
}

private fun unRegisterVNRealnameBridges() {
    JsFactory.unRegister("getActionTicketInfo")

    JsFactory.unRegister("closeWeb")

    JsFactory.unRegister("resultCallback")

    JsFactory.unRegister("getHTTPRequestHeaders")
}

/**
 * The email-register flow never registers getActionTicketInfo, so only three names are removed.
 */
private fun unRegisterEmailRegisterBridges() {
    JsFactory.unRegister("closeWeb")

    JsFactory.unRegister("resultCallback")

    JsFactory.unRegister("getHTTPRequestHeaders")
}

/**
 * Opens the email registration page; a result hands back the new account name and an auth ticket.
 */
fun TorvoVexWebView.loadEmailRegisterWeb(callback: IEmailRegisterCallback?) {
    JsFactory.register(
        "getHTTPRequestHeaders",
        GetHTTPRequestHeadersBridge(this)
    )

    JsFactory.register(
        "closeWeb",
        CloseWebBridge(this) {
            unRegisterEmailRegisterBridges()

            callback?.onClose(-20451)
        }
    )

    JsFactory.register(
        "resultCallback",
        WebNotifyBridge(
            this,
            object : WebNotifyBridge.IWebNotifyBridgeCallback {
                override fun onResultCallbackResult(
                    type: WebNotifyBridge.ResultCallbackType,
                    retCode: Int,
                    dataJsonObject: JSONObject?
                ) {
                    unRegisterEmailRegisterBridges()

                    val account = if (dataJsonObject?.isNull("account") == false) {
                        dataJsonObject.getString("account")
                    } else {
                        ""
                    }

                    val authTicket = if (dataJsonObject?.isNull("auth_ticket") == false) {
                        dataJsonObject.getString("auth_ticket")
                    } else {
                        ""
                    }

                    // Both values are non-null but may be empty.
                    callback?.onSuccess(account, authTicket)

                    LogUtils.i("WebNotifyBridge.email_register, callback success with $account", tag = "web/emailRegister/success", module = Module.API)
                }
            },
        )
    )

    this.setDefaultCustomBackProcessor {
        callback?.onClose(it)
    }

    this.loadUrl(TorvoVexWebUrlManager[EmailRegisterUrl::class.java].url())
}

/**
 * Takes plain lambdas instead of a callback interface; displayName reaches the page as
 * meta.account.
 */
fun TorvoVexWebView.loadGameAuthWeb(
    displayName: String,
    onSuccess: () -> Unit,
    onClose: (Int) -> Unit,
) {
    val secondVerifyInfoData = JSONObject().apply {
        put("account", displayName)
    }
    val actionTicketInfoData = JSONObject().apply {
        put("actionType", "game_auth")
        put("meta", secondVerifyInfoData)
    }

    JsFactory.register(
        "getActionTicketInfo",
        GetActionTicketInfoBridge(
            this,
            actionTicketInfoData
        )
    )

    JsFactory.register(
        "getHTTPRequestHeaders",
        GetHTTPRequestHeadersBridge(this)
    )

    JsFactory.register(
        "closeWeb",
        CloseWebBridge(this) {
            // Bridges are cleared through unRegisterBridges before onClose receives -20451.
            unRegisterBridges()
            onClose(-20451)
        }
    )

    JsFactory.register(
        "resultCallback",
        WebNotifyBridge(
            this,
            object : WebNotifyBridge.IWebNotifyBridgeCallback {
                override fun onResultCallbackResult(
                    type: WebNotifyBridge.ResultCallbackType,
                    retCode: Int,
                    dataJsonObject: JSONObject?,
                ) {
                    unRegisterBridges()

                    onSuccess()
                    LogUtils.i(
                        "WebNotifyBridge.game_auth, callback success",
                        tag = "web/gameAuth/success",
                        module = Module.Webview
                    )
                }
            },
        )
    )

    // onClose itself becomes the back handler, so back presses pass their code straight to it.
    this.setDefaultCustomBackProcessor(onClose)
    this.loadUrl(TorvoVexWebUrlManager[GameAuthUrl::class.java].url())
}

// User Center Web View
fun TorvoVexWebView.loadUserCenterWeb(
    isGuest: Boolean,
    bindPlats: List<TorvoVexWebviewThirdPartyType>,
    callback: (UserCenterWebViewAction) -> Unit,
) {
    // Registers the header, close, third-token, error and result bridges, mapping page outcomes
    // onto UserCenterWebViewAction values. For signed-in users the page loads only after a token
    // exchange has set cookies.
    JsFactory.register(
        "getHTTPRequestHeaders",
        GetHTTPRequestHeadersBridge(this)
    )

    JsFactory.register(
        "closeWeb",
        CloseWebBridge(this) {
            unRegisterBridges()
            LogUtils.i(
                "User Center Web Closed",
                moduleName = Module.Webview.name(),
                tag = "web/userCenter/closeWeb",
                module = Module.Webview
            )
            callback(UserCenterWebViewAction.Close(-20451))
        }
    )

    // GetThirdTokenBridge receives callback itself, so it can report actions to the caller
    // directly.
    JsFactory.register(
        "getThirdToken",
        GetThirdTokenBridge(this, callback)
    )

    // errorCallback unregisters nothing; it only reports TokenInvalid.
    JsFactory.register(
        "errorCallback",
        ErrorCallbackBridge(
            this,
        ) {
            LogUtils.i(
                "User Center Web Error Callback, Token Invalid",
                moduleName = Module.Webview.name(),
                tag = "web/userCenter/getThirdToken",
                module = Module.Webview
            )
            callback(UserCenterWebViewAction.TokenInvalid)
        }
    )

    JsFactory.register(
        "resultCallback",
        WebNotifyBridge(
            this,
            object : WebNotifyBridge.IWebNotifyBridgeCallback {
                override fun onResultCallbackResult(
                    type: WebNotifyBridge.ResultCallbackType,
                    retCode: Int,
                    dataJsonObject: JSONObject?
                ) {
                    // Bridges are removed before the type is examined, so an unknown type or a
                    // CHANGE_PASSWORD without a payload still ends the bridge session, only
                    // logging and never calling callback.
                    unRegisterBridges()
                    LogUtils.i(
                        "User Center Web Result Callback, type=$type, retCode=$retCode, data=$dataJsonObject",
                        moduleName = Module.Webview.name(),
                        tag = "web/userCenter/resultCallback",
                        module = Module.Webview
                    )

                    when (type) {
                        WebNotifyBridge.ResultCallbackType.DELETE_ACCOUNT -> {
                            callback(UserCenterWebViewAction.AccountDeleted)
                        }

                        WebNotifyBridge.ResultCallbackType.SWITCH_ACCOUNT -> {
                            callback(UserCenterWebViewAction.AccountSwitched)
                        }

                        WebNotifyBridge.ResultCallbackType.CHANGE_PASSWORD -> {
                            // optString returns an empty string for a missing key, so newToken is
                            // null only when dataJsonObject is null.
                            val newToken = dataJsonObject?.optString("newToken")
                            if (newToken == null) {
                                LogUtils.e(
                                    "WebNotifyBridge.invoke error: CHANGE_PASSWORD, token is null",
                                    moduleName = Module.Webview.name(),
                                    tag = "web/userCenter/resultCallback",
                                    module = Module.Webview
                                )
                                // Returning here skips both the token update and the callback.
                                return
                            }

                            // The token goes to AccountManager before the caller is notified of
                            // PasswordChanged.
                            AccountManager.updateToken(Token.SToken(newToken))
                            callback(UserCenterWebViewAction.PasswordChanged)
                        }

                        else -> {
                            LogUtils.e(
                                "WebNotifyBridge.invoke error: Unknown type $type. retCode=$retCode, data=$dataJsonObject",
                                moduleName = Module.Webview.name(),
                                tag = "web/userCenter/resultCallback",
                                module = Module.Webview
                            )
                        }
                    }
                }
            },
        )
    )

    this.setDefaultCustomBackProcessor {
        callback(UserCenterWebViewAction.Close(it))
    }

    // The URL depends on guest status and the list of bound platforms, both passed as extra
    // arguments.
    val url = TorvoVexWebUrlManager[
        UserCenterUrl::class.java,
        isGuest,
        bindPlats
    ].url()

    LogUtils.i("loadUserCenterWeb url $url", moduleName = Module.Webview.name(), tag = "web/userCenter", module = Module.Webview)

    // Guests load at once, with no token exchange and no cookies.
    if (isGuest) {
        this.loadUrl(url)
    } else {
        // fetch user account info
        TorvoVexNonUI.exchangeTokens(listOf(4), object : ExchangeTokenCallback {
            override fun onSuccess(account: Account) {
                LogUtils.i(
                    "UserCenterWeb exchangeToken success",
                    moduleName = Module.Webview.name(),
                    tag = "web/userCenter/exchangeToken",
                    module = Module.Webview
                )

                // Cookies are set for url before it is loaded so the page request can carry them;
                // a missing cToken or aid becomes an empty cookie value.
                URLUtils.setCookie(
                    mapOf(
                        "cookie_token_v2" to (account.cToken?.tokenStr ?: ""),
                        "account_id_v2" to (account.aid ?: "")
                    ), url
                )

                // this@loadUserCenterWeb is required because a plain this here would be the
                // ExchangeTokenCallback object.
                this@loadUserCenterWeb.loadUrl(url)
            }

            override fun onFailure(exception: AccountException) {
                LogUtils.e("Failed to get cToken for UserCenterWeb, ${exception.displayMsg} ${exception.debugMsg}", moduleName = Module.Webview.name(), tag = "web/userCenter/exchangeToken", module = Module.UI)
                // Exception code -100 maps to TokenInvalid and every other code to
                // ExchangeTokenFailure; the page is not loaded on either path.
                if (exception.code == -100) {
                    callback(UserCenterWebViewAction.TokenInvalid)
                } else {
                    callback(UserCenterWebViewAction.ExchangeTokenFailure)
                }
            }
        })
    }
}

/**
 * Age verification registers only the header and closeWeb bridges and passes ageGatePayload into
 * the URL builder; no back handler is installed here.
 */
fun TorvoVexWebView.loadAgeVerifyWeb(
    ageGatePayload: String,
    callback: (AgeVerifyWebViewAction) -> Unit
) {
    JsFactory.register(
        "getHTTPRequestHeaders",
        GetHTTPRequestHeadersBridge(this)
    )

    JsFactory.register(
        "closeWeb",
        CloseWebBridge(this) {
            unRegisterBridges()
            LogUtils.i(
                "User Center Web Closed",
                moduleName = Module.Webview.name(),
                tag = "web/userCenter/closeWeb",
                module = Module.Webview
            )
            // Closing always reports the fixed code -20451 after the bridges are cleared.
            callback(AgeVerifyWebViewAction.Close(-20451))
        }
    )

    val url = TorvoVexWebUrlManager[AgeVerifyUrl::class.java, ageGatePayload].url()
    LogUtils.d("loadAgeVerifyWeb, url: $url", tag = "web/ageGate", module = Module.API)

    this.loadUrl(url)
}
