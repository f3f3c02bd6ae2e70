package com.dalvivex.sdk.platform.module.web

import android.content.Intent
import android.webkit.WebView
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.http.AccountService
import com.dalvivex.sdk.platform.common.js.GetActionTicketInfoBridge
import com.dalvivex.sdk.platform.common.js.ThirdAuthBridge
import com.dalvivex.sdk.platform.common.js.WebNotifyBridge
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.BaseActivity
import com.dalvivex.sdk.platform.module.bind.ThirdPartyBindManager
import com.dalvivex.sdk.platform.module.other.UserCenterManager
import com.dalvivex.sdk.platform.module.unregister.UnRegisterManager
import com.dalvivex.sdk.platform.module.web.webclient.BaseWebClient
import com.dalvivex.sdk.platform.module.web.webclient.UserCenterWebClient
import com.landaren.combo.support.ToastUtils
import com.torvinor.support.basewebview.common.view.BaseContentWebView
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

/**
 * Pseudo-activity (hosted by [SdkActivity]) that shows a page [WebManager] opened, in the SDK's
 * web frame under its title. The user centre page (type 2) drives the account through its command
 * URLs; every page may post its messages to the legacy bridges. When the page goes, its result
 * (default "User Close") reaches the callback stored under the callback index.
 */
class WebActivity(sdkActivity: SdkActivity, intent: Intent) : BaseActivity(sdkActivity, intent) {

    private var code = UserCenterWebClient.RetCode.SUCCESS
    private var message = UserCenterWebClient.RetMessage.USER_CLOSE
    private var reported = false

    init {
        val page = BaseContentWebView(sdkActivity, intent.getStringExtra(WebManager.EXTRA_TITLE), WebviewType.WEBVIEW_TYPE_MDK_OR_CHANNEL)
        val webView = page.webView
        webView.webViewClient =
            if (intent.getIntExtra(WebManager.EXTRA_TYPE, 0) == USER_CENTER) UserCenterClient(webView) else BaseWebClient()
        registerBridges(webView)
        sdkActivity.setContentView(page)
        webView.loadUrl(intent.getStringExtra(WebManager.EXTRA_URL).orEmpty())
    }

    /**
     * The page's bridges: a provider token for the page (thirdAuth), the action ticket info that
     * the opener handed over (its extras), and the page's result, which ends it. Each page opened
     * registers its own; the earlier ones answer only their own web view.
     */
    @Suppress("DEPRECATION")
    private fun registerBridges(webView: WebView) {
        val data = intent.getBundleExtra(WebManager.EXTRA_PAGE_DATA)
        val ticketInfo = JSONObject().apply { data?.keySet()?.forEach { put(it, data.get(it)) } }
        BaseContentWebView.registerBridge("thirdAuth", ThirdAuthBridge(this))
        BaseContentWebView.registerBridge("getActionTicketInfo", GetActionTicketInfoBridge(webView, ticketInfo))
        BaseContentWebView.registerBridge("resultCallback", WebNotifyBridge(webView, object : WebNotifyBridge.IWebNotifyBridgeCallback {
            override fun onResultCallbackResult(type: WebNotifyBridge.ResultCallbackType, retCode: Int, dataJsonObject: JSONObject?) {
                code = retCode
                message = if (type == WebNotifyBridge.ResultCallbackType.BIND_EMAIL) UserCenterWebClient.RetMessage.BIND_ACCOUNT else type.getTypeStr()
                close()
            }
        }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ThirdPartyBindManager.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        report()
    }

    private fun report() {
        if (reported) return
        reported = true
        intent.getStringExtra(WebManager.EXTRA_CALLBACK_INDEX)?.let {
            UserCenterManager.getInstance().onCallback(it, code, message)
        }
    }

    private fun close() {
        report()
        mSdkActivity.finish()
    }

    /** The user centre's commands; each records its result in [setCallbackResult] first. */
    private inner class UserCenterClient(private val webView: WebView) : UserCenterWebClient() {
        override fun setCallbackResult(retCode: Int, retMessage: String) {
            code = retCode
            message = retMessage
        }

        override fun logout() {
            SdkConfig.getInstance().clearCurrentAccountEntity(false)
            close()
        }

        override fun changePwd(token: String) {
            // The page signs the account in again with the token the new password gave.
            SdkConfig.getInstance().currentAccountEntity?.token = token
            close()
        }

        override fun tokenError() = logout()

        override fun tokenInvalid(errMsg: String) {
            message = errMsg
            logout()
        }

        override fun bindGoogle() = link(GOOGLE, "gl")

        override fun bindFacebook() = link(FACEBOOK, "fb")

        override fun bind() = close()

        override fun unRegister() {
            // The page deleted the account on the server; only the local copy goes here.
            UnRegisterManager.unRegister(null)
            close()
        }

        /**
         * Links a provider (account type [type], code [provider]) to the signed-in account: the
         * provider's sign-in, then the account server's bind. The page reloads to show the link;
         * a refusal is shown over it, and a backed-out sign-in leaves it as it was.
         */
        private fun link(type: Int, provider: String) {
            ThirdPartyBindManager.getInstance().thirdLogin(this@WebActivity, type, { token ->
                val account = SdkConfig.getInstance().currentAccountEntity
                val body = mapOf("thirdparty" to provider, "access_token" to token,
                    "account_id" to account?.uid, "game_token" to account?.token)
                AccountService.thirdPartyBind(SdkConfig.getInstance().lang, body)
                    .subscribe({ webView.reload() }, { ToastUtils.show(it.message) })
            }, {})
        }
    }

    private companion object {
        const val USER_CENTER = 2
        const val GOOGLE = 4
        const val FACEBOOK = 5
    }
}
