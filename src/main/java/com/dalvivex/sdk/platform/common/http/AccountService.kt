package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.config.ConfigCenter

/**
 * The legacy account and order API ("MDK" layer). Each call takes the language first and answers
 * with an RxJava 1 Observable: of the `data` of the `{retcode, message, data}` envelope (a non-zero
 * retcode ends in an error), or, for the V2 and age-gate calls, of the whole `Result` so that the
 * caller can read the response headers. A body is a `RequestBody` or a map sent as JSON. The base
 * URL is the `accountApi` setting of the current environment; the paths are in [AccountApi].
 * The results keep [AccountApi]'s platform types, so callers may take the values as nullable.
 */
object AccountService {
    /**
     * The public key (Base64 X.509) that passwords sent with `is_crypto` are encrypted with: the
     * settings' "account_rsa_public_key", else the key the SDK ships.
     */
    fun passwordKey(): String = ConfigCenter.runtimeConfig().load("account_rsa_public_key") ?: PASSWORD_KEY

    private const val PASSWORD_KEY =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDDvekdPMHN3AYhm/vktJT+YJr7cI5DcsNKqdsx5DZX0gDuWFuIjzdwButrIYPNmRJ1G8ybDIF7oDW2eEpm5sMbL9zs\n9ExXCdvqrn51qELbqj0XxtMTIpaCHFSI50PfPpTFV9Xt/hmyVwokoOXFlAEgCn+Q\nCgGs52bFoYMtyi+xEQIDAQAB\n"

    fun guestLogin(lang: String, body: Any) = AccountApi.guestLogin(lang, body)

    fun autoLogin(lang: String, body: Any) = AccountApi.autoLogin(lang, body)

    fun autoLoginV2(lang: String, body: Any) = AccountApi.autoLoginV2(lang, body)

    fun login(sign: String?, lang: String, body: Any) = AccountApi.login(sign, lang, body)

    fun loginV2(sign: String?, lang: String, body: Any) = AccountApi.loginV2(sign, lang, body)

    fun thirdPartyLogin(lang: String, body: Any) = AccountApi.thirdPartyLogin(lang, body)

    fun thirdPartyLoginV2(lang: String, body: Any) = AccountApi.thirdPartyLoginV2(lang, body)

    fun reactivateAccount(lang: String, body: Any) = AccountApi.reactivateAccount(lang, body)

    fun loadTicket(lang: String, payload: String?) = AccountApi.loadTicket(lang, payload)

    fun updateTicket(lang: String, body: Any) = AccountApi.updateTicket(lang, body)

    fun resendEmail(lang: String, body: Any) = AccountApi.resendEmail(lang, body)

    fun requestParentConsent(lang: String, body: Any) = AccountApi.requestParentConsent(lang, body)

    fun createOrder(lang: String, body: Any) = AccountApi.createOrder(lang, body)

    fun createOrderV2(lang: String, body: Any) = AccountApi.createOrderV2(lang, body)

    fun payVerify(lang: String, body: Any) = AccountApi.payVerify(lang, body)

    fun firstPayment(lang: String, body: Any) = AccountApi.firstPayment(lang, body)

    fun ackNewerDevices(lang: String, body: Any) = AccountApi.ackNewerDevices(lang, body)

    fun preGrant(sign: String?, lang: String, body: Any) = AccountApi.preGrant(sign, lang, body)

    fun grant(lang: String, body: Any) = AccountApi.grant(lang, body)

    fun check(lang: String, body: Any) = AccountApi.check(lang, body)

    fun createTicket(lang: String, body: Any) = AccountApi.createTicket(lang, body)

    fun emailCaptcha(sign: String?, lang: String, body: Any) = AccountApi.emailCaptcha(sign, lang, body)

    fun bindEmail(lang: String, body: Any) = AccountApi.bindEmail(lang, body)

    fun sendMobileCaptcha(sign: String?, lang: String, body: Any) = AccountApi.sendMobileCaptcha(sign, lang, body)

    fun verifyMobileCaptcha(lang: String, body: Any) = AccountApi.verifyMobileCaptcha(lang, body)

    fun guestBind(lang: String, body: Any) = AccountApi.guestBind(lang, body)

    fun thirdPartyBind(lang: String, body: Any) = AccountApi.thirdPartyBind(lang, body)
}
