package com.dalvivex.sdk.platform.module.web

import android.annotation.SuppressLint
import android.content.Intent
import android.webkit.WebView
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.BaseActivity
import com.dalvivex.sdk.platform.module.other.UserCenterManager
import com.dalvivex.sdk.platform.module.unregister.UnRegisterManager
import com.dalvivex.sdk.platform.module.web.webclient.BaseWebClient
import com.dalvivex.sdk.platform.module.web.webclient.UserCenterWebClient

/**
 * Pseudo-activity (hosted by [SdkActivity]) that shows a page [WebManager] opened. The user
 * centre page (type 2) drives the account through its command URLs; when the page goes, its
 * result (default "User Close") reaches the callback stored under the callback index.
 */
class WebActivity(sdkActivity: SdkActivity, intent: Intent) : BaseActivity(sdkActivity, intent) {

    private var code = UserCenterWebClient.RetCode.SUCCESS
    private var message = UserCenterWebClient.RetMessage.USER_CLOSE
    private var reported = false

    init {
        @SuppressLint("SetJavaScriptEnabled")
        val webView = WebView(sdkActivity).apply { settings.javaScriptEnabled = true }
        webView.webViewClient =
            if (intent.getIntExtra(WebManager.EXTRA_TYPE, 0) == USER_CENTER) UserCenterClient() else BaseWebClient()
        sdkActivity.setContentView(webView)
        webView.loadUrl(intent.getStringExtra(WebManager.EXTRA_URL).orEmpty())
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
    private inner class UserCenterClient : UserCenterWebClient() {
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

        // Linking a social identity is the game's to start; the page only closes.
        override fun bindGoogle() = close()

        override fun bindFacebook() = close()

        override fun bind() = close()

        override fun unRegister() {
            // The page deleted the account on the server; only the local copy goes here.
            UnRegisterManager.unRegister(null)
            close()
        }
    }

    private companion object {
        const val USER_CENTER = 2
    }
}
