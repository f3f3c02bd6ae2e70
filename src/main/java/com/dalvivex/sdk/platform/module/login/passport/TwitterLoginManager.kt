/*
 * Turns a browser sign-in with Twitter into a callback result. The sign-in page is opened in a
 * custom tab, and the "twitter" deep-link listener waits for the return link. If the returned
 * message id matches and a token is present, the caller gets Success with that token; otherwise it
 * gets Failure "-99". Each call makes its own message id, so a return link from another request is
 * rejected.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.webview.loadTwitterSignInV2Web
import com.landaren.platform.utilities.LogRetentionHelper
import com.landaren.platform.utilities.URLUtils
import com.dalvivex.sdk.platform.SchemeActivity
import java.util.UUID

/**
 * Twitter登录辅助类
 *
 * 流程：
 * 1. openTwitterSignInV2Web： 生成 message_id，注册 Scheme 回调并打开登录页
 * 2. handleTwitterScheme: 处理Scheme Callback, 校验 message_id 并解析 token
 */

object TwitterLoginManager {
    /**
     * When this is set and reports a redirect for index 0 or 1, the matching function is answered
     * by invocationDispatch instead.
     */
    private var runtimeDirector: RuntimeDirector? = null

    fun openTwitterSignInV2Web(context: Context, callback: (TwitterSignInV2Action) -> Unit) {
        runtimeDirector?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(0, this, context, callback)
                return
            }
        }
        // Millisecond time joined to a random UUID, e.g. time 1000 gives "1000-" followed by the
        // UUID text, so two sign-ins started in the same millisecond still get different ids.
        val messageId = "${System.currentTimeMillis()}-${UUID.randomUUID()}"
        val signInUrl = loadTwitterSignInV2Web(messageId)
        // Appends the lrsag query parameter with the current LogRetentionHelper code; this is the
        // URL opened, while the log below records the URL without that parameter.
        val url = URLUtils.addURLQuery(
            signInUrl,
            "lrsag",
            LogRetentionHelper.getLrsag().code.toString()
        )
        PassportLogUtil.i(
            "TwitterLoginManager openTwitterSignInV2Web: $signInUrl",
            null,
            null,
            "passport/login/thirdAgent/Twitter"
        )
        // Registered before the tab is launched so a listener is in place when the return link
        // arrives; it keeps messageId and callback, and logs the URI without its query string so
        // the token stays out of the log.
        SchemeActivity().registerDeepLinkListener("twitter") { uri ->
            PassportLogUtil.i(
                "TwitterLoginManager openTwitterSignInV2Web: ${uri.toString().substringBefore('?')}",
                null,
                null,
                "passport/login/thirdAgent/Twitter"
            )
            // Any null from handleTwitterScheme, whether from missing parameters or a mismatched
            // id, becomes Failure with code "-99".
            val token = handleTwitterScheme(uri, messageId)
            if (token != null) {
                callback(TwitterSignInV2Action.Success(token))
            } else {
                callback(TwitterSignInV2Action.Failure("-99"))
            }
        }
        val customTabsIntent = CustomTabsIntent.Builder().build().also {
            val intent = it.intent
            // NEW_TASK allows starting the tab from a context that is not an Activity; NO_HISTORY
            // keeps the tab out of the back stack once the user leaves it.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
                        or Intent.FLAG_ACTIVITY_NEW_TASK
            )
            // Sets the standard browser application-id extra to this app's package name, telling
            // the browser which app opened the page.
            intent.putExtra("com.android.browser.application_id", context.packageName)
        }
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }

    /**
     * Returns the token only when the URI has both message_id and token and message_id equals the
     * expected id; e.g. message_id "1000-a" checked against expected "1000-b" returns null.
     */
    internal fun handleTwitterScheme(uri: Uri?, messageId: String): String? {
        runtimeDirector?.let {
            if (it.isRedirect(1)) {
                return it.invocationDispatch(1, this, uri, messageId) as String?
            }
        }
        val responseMessageId = uri?.getQueryParameter("message_id")
        val accessToken = uri?.getQueryParameter("token")
        if (uri == null || responseMessageId == null || accessToken == null) {
            LogUtils.e(
                "TwitterLoginManager handleTwitterScheme: uri is null or message_id/token is null",
                null,
                null,
                "passport/login/thirdAgent/Twitter"
            )
            return null
        }
        if (responseMessageId != messageId) {
            LogUtils.e(
                "TwitterLoginManager handleTwitterScheme: message_id is not matched",
                null,
                null,
                "passport/login/thirdAgent/Twitter"
            )
            return null
        }
        return accessToken
    }
}
