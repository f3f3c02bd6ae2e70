package com.dalvivex.sdk.platform.common.http

import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.FirstPaymentEntity
import com.dalvivex.sdk.platform.entity.GrantEntity
import com.dalvivex.sdk.platform.entity.GuestLoginEntity
import com.dalvivex.sdk.platform.entity.PayVerifyEntity
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.entity.PreGrantTicketEntity
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity
import com.dalvivex.sdk.platform.entity.ThirdPartyLoginEntity
import com.dalvivex.sdk.platform.entity.TicketEntity
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.ICall
import com.landaren.combo.net.NetResponse
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import com.landaren.combo.net.rxadapter.Result
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * The legacy account and order API ("MDK" layer). Each call takes the language first and answers
 * with an RxJava 1 Observable: of the `data` of the `{retcode, message, data}` envelope (a non-zero
 * retcode ends in an error), or, for the V2 and age-gate calls, of the whole [Result] so that the
 * caller can read the response headers. The base URL is the `accountApi` setting of the current
 * environment; paths are relative to it.
 */
object AccountService {

    private const val URL_KEY = "accountApi"

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }
    private val gson = Gson()

    fun guestLogin(lang: String, body: Any): rx.Observable<GuestLoginEntity> =
        plain("guest/login", GuestLoginEntity::class.java, jsonPost(body, lang))

    fun autoLogin(lang: String, body: Any): rx.Observable<PhoneLoginEntity> =
        plain("account/verify", PhoneLoginEntity::class.java, AutoLoginRequestConfigurer(toBody(body), lang))

    fun autoLoginV2(lang: String, body: Any): rx.Observable<Result<BaseResponse<PhoneLoginEntity>>> =
        result("account/verify/v2", PhoneLoginEntity::class.java, AutoLoginV2RequestConfigurer(toBody(body), lang))

    fun login(sign: String?, lang: String, body: Any): rx.Observable<PhoneLoginEntity> =
        plain("account/login", PhoneLoginEntity::class.java, LoginRequestConfigurer(toBody(body), sign.orEmpty(), lang))

    fun loginV2(sign: String?, lang: String, body: Any): rx.Observable<Result<BaseResponse<PhoneLoginEntity>>> =
        result("account/login/v2", PhoneLoginEntity::class.java, LoginV2RequestConfigurer(toBody(body), sign.orEmpty(), lang))

    fun thirdPartyLogin(lang: String, body: Any): rx.Observable<ThirdPartyLoginEntity> =
        plain("account/third-party/login", ThirdPartyLoginEntity::class.java, ThirdPartyLoginRequestConfigurer(toBody(body), lang))

    fun thirdPartyLoginV2(lang: String, body: Any): rx.Observable<Result<BaseResponse<ThirdPartyLoginEntity>>> =
        result("account/third-party/login/v2", ThirdPartyLoginEntity::class.java, ThirdPartyLoginV2RequestConfigurer(toBody(body), lang))

    fun reactivateAccount(lang: String, body: Any): rx.Observable<PhoneLoginEntity> =
        plain("account/reactivate", PhoneLoginEntity::class.java, ReactivateAccountRequestConfigurer(toBody(body), lang))

    fun loadTicket(lang: String, payload: String?): rx.Observable<Result<BaseResponse<AgeTicketEntity>>> =
        result("age-gate/ticket", AgeTicketEntity::class.java, LoadTicketRequestConfigurer(payload, lang))

    fun updateTicket(lang: String, body: Any): rx.Observable<Result<BaseResponse<AgeTicketEntity>>> =
        result("age-gate/ticket/update", AgeTicketEntity::class.java, UpdateTicketRequestConfigurer(toBody(body), lang))

    fun resendEmail(lang: String, body: Any): rx.Observable<Result<BaseResponse<AgeTicketEntity>>> =
        result("age-gate/ticket/resend-email", AgeTicketEntity::class.java, ResendEmailRequestConfigurer(toBody(body), lang))

    fun requestParentConsent(lang: String, body: Any): rx.Observable<Result<BaseResponse<Any>>> =
        result("age-gate/ticket/parent-consent", Any::class.java, RequestParentConsentRequestConfigurer(toBody(body), lang))

    /** The age-gate header tells the server that this client handles the pay age gate (148/149). */
    fun createOrder(lang: String, body: Any): rx.Observable<CreateOrderEntity> =
        plain("order/create", CreateOrderEntity::class.java, jsonPost(body, lang, "x-rpc-age_gate" to "true"))

    fun createOrderV2(lang: String, body: Any): rx.Observable<Result<BaseResponse<CreateOrderEntity>>> =
        result("order/create/v2", CreateOrderEntity::class.java, jsonPost(body, lang, "x-rpc-age_gate" to "true"))

    fun payVerify(lang: String, body: Any): rx.Observable<PayVerifyEntity> =
        plain("order/verify", PayVerifyEntity::class.java, jsonPost(body, lang))

    fun firstPayment(lang: String, body: Any): rx.Observable<FirstPaymentEntity> =
        plain("order/first-payment", FirstPaymentEntity::class.java, jsonPost(body, lang))

    fun ackNewerDevices(lang: String, body: Any): rx.Observable<Any> =
        plain("device/ack-newer", Any::class.java, jsonPost(body, lang))

    fun preGrant(sign: String?, lang: String, body: Any): rx.Observable<PreGrantTicketEntity> =
        plain("device/pre-grant", PreGrantTicketEntity::class.java, jsonPost(body, lang, "x-rpc-risky" to sign))

    fun grant(lang: String, body: Any): rx.Observable<GrantEntity> =
        plain("device/grant", GrantEntity::class.java, jsonPost(body, lang))

    fun check(lang: String, body: Any): rx.Observable<RiskyCheckEntity> =
        plain("risky/check", RiskyCheckEntity::class.java, jsonPost(body, lang))

    fun createTicket(lang: String, body: Any): rx.Observable<TicketEntity> =
        plain("ticket/create", TicketEntity::class.java, jsonPost(body, lang))

    fun emailCaptcha(sign: String?, lang: String, body: Any): rx.Observable<Any> =
        plain("captcha/email", Any::class.java, jsonPost(body, lang, "x-rpc-risky" to sign))

    fun bindEmail(lang: String, body: Any): rx.Observable<Any> =
        plain("account/bind-email", Any::class.java, jsonPost(body, lang))

    fun sendMobileCaptcha(sign: String?, lang: String, body: Any): rx.Observable<Any> =
        plain("captcha/mobile/send", Any::class.java, jsonPost(body, lang, "x-rpc-risky" to sign))

    fun verifyMobileCaptcha(lang: String, body: Any): rx.Observable<Any> =
        plain("captcha/mobile/verify", Any::class.java, jsonPost(body, lang))

    fun guestBind(lang: String, body: Any): rx.Observable<Any> =
        plain("guest/bind", Any::class.java, jsonPost(body, lang))

    private fun <T> plain(
        path: String,
        type: Type,
        configurer: (OkHttpRequestBuilder) -> OkHttpRequestBuilder
    ): rx.Observable<T> = RxJavaObservableAdapter.adapt(AccountCall<T>(request(path, configurer), type))

    private fun <T> result(
        path: String,
        type: Type,
        configurer: (OkHttpRequestBuilder) -> OkHttpRequestBuilder
    ): rx.Observable<Result<BaseResponse<T>>> =
        RxJavaObservableAdapter.adaptResult(AccountCall<T>(request(path, configurer), type))

    /** The URL is read per call, so an environment switch applies to the next request. */
    private fun request(path: String, configurer: (OkHttpRequestBuilder) -> OkHttpRequestBuilder): Request {
        val base = ConfigCenter.currentConfig().url(URL_KEY)
        return configurer(OkHttpRequestBuilder(joinUrl(base, path))).build()
    }

    /** A JSON POST with the headers that every call of this API carries, plus [extra] ones. */
    private fun jsonPost(
        body: Any,
        lang: String,
        vararg extra: Pair<String, String?>
    ): (OkHttpRequestBuilder) -> OkHttpRequestBuilder = { builder ->
        builder.post(toBody(body)).headers(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "X-Rpc-Language" to lang,
            "x-rpc-package_name" to SdkConfig.getInstance().packageName,
            *extra
        )
    }

    /** A request body as given, or a map sent as JSON. */
    @Suppress("UNCHECKED_CAST")
    private fun toBody(body: Any): RequestBody = when (body) {
        is RequestBody -> body
        is Map<*, *> -> HttpCompleteUtils.generateRequestBody(body as Map<String, Any?>)
        else -> throw IllegalArgumentException("unsupported request body ${body.javaClass.name}")
    }

    internal fun joinUrl(base: String, path: String): String =
        if (base.endsWith("/")) base + path else "$base/$path"

    /** One request of this API; its reply is parsed into the envelope with `data` of [type]. */
    private class AccountCall<T>(private val request: Request, private val type: Type) : ICall<T> {
        private val call = client.newCall(request)

        override fun execute(): NetResponse<BaseResponse<T>> {
            call.execute().use { raw ->
                val text = raw.body?.string()
                val body: BaseResponse<T>? = if (raw.isSuccessful && !text.isNullOrBlank()) {
                    try {
                        gson.fromJson<BaseResponse<T>>(text, TypeToken.getParameterized(BaseResponse::class.java, type).type)
                    } catch (e: JsonParseException) {
                        throw IOException("malformed reply from ${request.url.encodedPath}", e)
                    }
                } else null
                return NetResponse(raw.newBuilder().body(null).build(), body)
            }
        }

        override fun cancel() = call.cancel()

        override fun copy(): ICall<T> = AccountCall(request, type)
    }
}
