/*
 * Builds the web page URLs the SDK opens for overseas account flows: registration, password reset,
 * age gate, user center, real-name checks, the pay age limit, Twitter login, the cookie policy and
 * device-verify help. Each page starts from a base string in a mutable field; setEnv swaps the
 * built-in defaults for URLs from the current ConfigCenter config plus query templates. Getters
 * then either append query parameters drawn from SDKInfo and the config, or fill %s slots through
 * StringUtils.safeFormat. Calling setEnv first makes the getters use the configured hosts rather
 * than the defaults.
 */
package com.dalvivex.sdk.platform.constants

import com.torvinor.support.base.utils.DeviceUtils
import com.landaRen.support.utils.FontNameUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.devicefingerprint.DeviceFPProxy
import com.landaren.combo.info.SDKInfo
import com.dalvivex.sdk.platform.config.SdkConfig

@Suppress("MemberVisibilityCanBePrivate")
object MDKOverSeaDomain {

    private var webRegister: String =
        "https://account.studio.example?type=sdk#/register?"
    private var webForgetPwd: String =
        "https://account.studio.example?type=sdk#/forgetPassword?"
    /**
     * Holds five %s slots in the order uid, token, lang, bindPlat, biz, which getUserCenterUrl
     * fills.
     */
    var webUserCenter: String =
        ("https://account.studio.example?uid=%s&token=%s&type=sdk"
                + "&lang=%s&bindPlat=%s&biz=%s"
                + "&platform=${SDKInfo.clientType}#/sdk/accountCenter")
    private var webTwitterLogin: String =
        "https://account.studio.example/sdkTwitterLogin.html?consumer_key=%s"
    private var vietnamRealName: String =
        "https://account.studio.example?type=sdk&lang=%s#/authentication" +
                "?uid=%s&token=%s&game_biz=%s"
    private var koreaRealName: String =
        "https://account.studio.example/authentication/kr?lang=%s&uid=%s&token=%s"
    private var payLimit: String =
        "https://account.studio.example/ageLimit.html?uid=%s&token=%s"
    private var grantHelp: String =
        "https://account.studio.example/?type=sdk#/gameWebview/desc?descKey=device_verify_desc"

    /**
     * Ends with "?", so the getters append "lang=..." directly as the first parameter.
     */
    private var passportWebV2 =
        "https://account.publisher.example/login-platform/mobile.html?"

    /**
     * Each template keeps the slot order of its default, so the formatters' argument order still
     * matches. Templates starting with "&" expect the configured URL to carry a query already; the
     * Korea template starts with "lang=", so its configured URL must end in "?" or "&".
     */
    fun setEnv() {
        val config = ConfigCenter.currentConfig()
        webRegister = config.url("mailRegisterForeign")
        webForgetPwd = config.url("forgetPasswordForeign")
        webUserCenter = config.url("userCenter") +
                ("uid=%s&token=%s&type=sdk&lang=%s&bindPlat=%s&biz=%s" +
                        "&platform=${SDKInfo.clientType}#/sdk/accountCenter")
        webTwitterLogin = config.url("twitterLogin")
        vietnamRealName = config.url("realNameURL") +
                "&lang=%s&uid=%s&token=%s&game_biz=%s"
        koreaRealName = config.url("koreaRealName") +
                "lang=%s&uid=%s&token=%s"
        payLimit = config.url("jpPayAgeLimit") +
                "&uid=%s&token=%s"
        grantHelp = config.url("deviceVerifyDesc")

        passportWebV2 = config.url("accountPlatMobileEmailRegister")
    }

    /**
     * Takes the gameBiz prefix before the first underscore, e.g. "abc_global" gives "abc", which
     * the getters send as theme=light-abc. Any exception while reading the config yields
     * "default".
     */
    private fun getTheme() = kotlin.runCatching {
        return@runCatching ConfigCenter.currentConfig().gameBiz.split("_")[0]
    }.getOrElse { "default" }

    /**
     * Non-guest callers get the passport email-register page with third-party and password-login
     * tabs turned off; guests get the older register page with only lang.
     */
    fun getRegisterUrl(isFromGuest: Boolean): String {
        return if (!isFromGuest) {
            passportWebV2 +
                    "lang=${SDKInfo.callerInfo.language}&client_type=" +
                    "${SDKInfo.clientType}&game_biz=${ConfigCenter.currentConfig().gameBiz}" +
                    "&app_id=${ConfigCenter.currentConfig().passportAppId}&theme=light-${getTheme()}" +
                    "&sdk_version=${SDKInfo.comboVersion}" +
                    "&third_login=0&pwd_login_tab=0" +
                    "#/email-register"
        } else {
            webRegister + "lang=${SDKInfo.callerInfo.language}"
        }
    }

    /**
     * Follows the same guest split as getRegisterUrl but opens the forgot-password route, without
     * the tab flags.
     */
    fun getForgetUrl(isFromGuest: Boolean): String {
        return if (!isFromGuest) {
            passportWebV2 +
                    "lang=${SDKInfo.callerInfo.language}&client_type=" +
                    "${SDKInfo.clientType}&game_biz=${ConfigCenter.currentConfig().gameBiz}" +
                    "&app_id=${ConfigCenter.currentConfig().passportAppId}&theme=light-${getTheme()}" +
                    "&sdk_version=${SDKInfo.comboVersion}" +
                    "#/forgot-password"
        } else {
            webForgetPwd + "lang=${SDKInfo.callerInfo.language}"
        }
    }

    fun getAgeGateUrl(payload: String): String {
        // The payload is inserted as given, so it must already be safe inside a query string.
        return passportWebV2 +
                "lang=${SDKInfo.callerInfo.language}&client_type=" +
                "${SDKInfo.clientType}&game_biz=${ConfigCenter.currentConfig().gameBiz}" +
                "&app_id=${ConfigCenter.currentConfig().passportAppId}&theme=light-${getTheme()}" +
                "&sdk_version=${SDKInfo.comboVersion}&ticket_payload=$payload" +
                "#/age-verify"
    }

    fun getConsentPrivacyAgreementUrl(): String {

        // Normalizes the caller language to the locale path segment of the legal page.
        val lang = FontNameUtils.getNewLangName(SDKInfo.callerInfo.language).run {
            // Italian and Turkish fall back to the en-us page
            if (this == "it-it" || this == "tr-tr") {
                "en-us"
            } else {
                this
            }
        }
        return "https://www.publisher.example/$lang/legal/cookies"
    }

    fun getTwitterUrl(): String {
        // The fingerprint parameter is empty when there is no DeviceFPProxy instance or it returns
        // null.
        return webTwitterLogin +
                "&game_biz=${ConfigCenter.currentConfig().gameBiz}" +
                "&app_id=${ConfigCenter.currentConfig().passportAppId}" +
                "&device_fingerprint=${DeviceFPProxy.getInstance()?.obtain() ?: ""}" +
                "&device_id=${SDKInfo.deviceId()}&device_model=${DeviceUtils.getDeviceModel()}" +
                "&client_type=${SDKInfo.clientType}" +
                "&lang=${SDKInfo.callerInfo.language}"
    }

    /**
     * Recomputed on every read; with no current account, uid and token become empty strings rather
     * than null.
     */
    val vietnamRealNameUrl: String get() {
        val account = SdkConfig.getInstance().getCurrentAccountEntity()
        val uid = account?.uid.orEmpty()
        val token = account?.token.orEmpty()
        val gameBiz = ConfigCenter.currentConfig().gameBiz
        return StringUtils.safeFormat(
            vietnamRealName,
            SdkConfig.getInstance().lang,
            uid,
            token,
            gameBiz
        )
    }

    /**
     * The biz slot is filled from gameConfig.gameKey, not from ConfigCenter's gameBiz.
     */
    fun getUserCenterUrl(uid: String?, token: String?, bindPlat: String?): String {
        return StringUtils.safeFormat(
            webUserCenter, uid, token, SdkConfig.getInstance().lang,
            bindPlat, SdkConfig.getInstance().gameConfig.gameKey
        )
    }

    fun getKoreaRealNameUrl(uid: String?, token: String?, needGuardian: Boolean): String {
        return StringBuilder().apply {
            append(
                StringUtils.safeFormat(
                    koreaRealName,
                    SdkConfig.getInstance().lang, uid, token
                )
            )
            // Appended after formatting, so the flag sits outside the template's slots.
            if (needGuardian) {
                append("&needGuardian=true")
            }
        }.toString()
    }

    /**
     * Unlike the other formatters, lang comes from the caller rather than SdkConfig.
     */
    fun getPayLimitUrl(uid: String?, token: String?, lang: String?): String {
        return StringUtils.safeFormat(payLimit, uid, token, lang)
    }

    fun getGrantHelpUrl(): String {
        return StringUtils.safeFormat(grantHelp, "lang=${SDKInfo.callerInfo.language}&type=sdk")
    }

}
