/*
 * Builds the full URLs of the account web pages. Each WebPageUrl subclass fixes a path under
 * TorvoVexInfo.webUrl and may add its own parameters through query(). url() joins the base URL and
 * the path, then appends the common parameters and the page parameters. TorvoVexWebUrlManager.get
 * maps a page class plus positional arguments to an instance. Classes without arguments are built
 * through their no-argument constructor.
 */
package com.landaren.platform.account.oversea.sdk.webview

import android.net.Uri
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.TorvoVexWebviewThirdPartyType

/**
 * An account page: its path under TorvoVexInfo.webUrl and its own query; url() adds the common
 * query (lang, app_id, game_biz, theme, sdk_version).
 */
sealed class WebPageUrl(private val path: String) {
    /**
     * Subclasses override this only when the page needs extra parameters, as the message_id,
     * is_guest, bind_plats and payload pages do.
     */
    protected open fun query(): Map<String, String> = emptyMap()

    fun url(): String {
        val builder = Uri.parse(TorvoVexInfo.webUrl.trimEnd('/') + "/" + path).buildUpon()
        // In common + query(), a page key equal to a common key replaces the common value.
        // appendQueryParameter encodes each value, so a payload with spaces or '&' stays one
        // parameter.
        val common = mapOf(
            "lang" to TorvoVexInfo.languageCode,
            "app_id" to TorvoVexInfo.appId,
            "game_biz" to TorvoVexInfo.gameBiz,
            "theme" to TorvoVexInfo.webviewTheme.value,
            "sdk_version" to "2.1.0",
        )
        (common + query()).forEach { (k, v) -> builder.appendQueryParameter(k, v) }
        return builder.build().toString()
    }
}

class ForgotPwdUrl : WebPageUrl("account/forgot-password")
class UserAgreementUrl : WebPageUrl("agreement/user")
class PrivacyAgreementUrl : WebPageUrl("agreement/privacy")
class FrequentAskedQuestionsUrl : WebPageUrl("help/faq")
class KoreaUserAgreementAbstractUrl : WebPageUrl("agreement/kr-abstract")
class TwitterSignInUrl : WebPageUrl("account/twitter-sign-in")
class BindEmailUrl : WebPageUrl("account/bind-email")
class RiskVerifyUrl : WebPageUrl("account/risk-verify")
class VNRealnameUrl : WebPageUrl("account/vn-realname")
class EmailRegisterUrl : WebPageUrl("account/email-register")
class GameAuthUrl : WebPageUrl("account/game-auth")

/**
 * Example: messageId "m1" gives
 * ".../account/twitter-sign-in-v2?lang=…&sdk_version=…&message_id=m1".
 */
class TwitterSignInV2Url(private val messageId: String) : WebPageUrl("account/twitter-sign-in-v2") {
    override fun query() = mapOf("message_id" to messageId)
}

/** The microblog sign-in page as the community app shows it. */
class CommunityTwitterSignInV2Url(private val messageId: String) : WebPageUrl("community/twitter-sign-in-v2") {
    override fun query() = mapOf("message_id" to messageId)
}

/**
 * bind_plats joins the platform codes with commas, so [GOOGLE, TWITTER] gives "gl,tw" and an empty
 * list gives an empty value. is_guest is "true" or "false".
 */
class UserCenterUrl(private val isGuest: Boolean, private val bindPlats: List<TorvoVexWebviewThirdPartyType>) : WebPageUrl("account/user-center") {
    override fun query() = mapOf("is_guest" to isGuest.toString(), "bind_plats" to bindPlats.joinToString(",") { it.typeStr })
}

class AgeVerifyUrl(private val payload: String) : WebPageUrl("account/age-verify") {
    override fun query() = mapOf("payload" to payload)
}

/** Makes the page URL of a page class with its arguments: TorvoVexWebUrlManager[X::class.java, args].url(). */
object TorvoVexWebUrlManager {
    @Suppress("UNCHECKED_CAST")
    operator fun get(cls: Class<out WebPageUrl>, vararg args: Any?): WebPageUrl = when (cls) {
        TwitterSignInV2Url::class.java -> TwitterSignInV2Url(args[0] as String)
        CommunityTwitterSignInV2Url::class.java -> CommunityTwitterSignInV2Url(args[0] as String)
        // Expects args[0] to be the guest flag and args[1] to be the list of bound platforms.
        UserCenterUrl::class.java -> UserCenterUrl(args[0] as Boolean, args[1] as List<TorvoVexWebviewThirdPartyType>)
        AgeVerifyUrl::class.java -> AgeVerifyUrl(args[0] as String)
        else -> cls.getDeclaredConstructor().newInstance()
    }
}
