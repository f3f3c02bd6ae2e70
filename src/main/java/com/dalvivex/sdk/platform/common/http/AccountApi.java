/*
 * Builds the account server's HTTP requests with OkHttp and returns them as RxJava Observables.
 * Each endpoint method passes a path, a response class and a configurer to plain() or result().
 * Those build the Request at once through request(), which joins the path to the configured base
 * URL and applies the configurer, and then wrap it in an AccountCall on the shared client. plain()
 * yields the parsed entity, while result() yields a Result of BaseResponse around it. Because the
 * request is built eagerly, an unsupported body throws from the endpoint method itself, not
 * through the Observable.
 */
package com.dalvivex.sdk.platform.common.http;

import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils;
import com.dalvivex.sdk.platform.config.SdkConfig;
import com.dalvivex.sdk.platform.entity.AgeTicketEntity;
import com.dalvivex.sdk.platform.entity.CreateOrderEntity;
import com.dalvivex.sdk.platform.entity.FirstPaymentEntity;
import com.dalvivex.sdk.platform.entity.GrantEntity;
import com.dalvivex.sdk.platform.entity.GuestLoginEntity;
import com.dalvivex.sdk.platform.entity.PayVerifyEntity;
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity;
import com.dalvivex.sdk.platform.entity.PreGrantTicketEntity;
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity;
import com.dalvivex.sdk.platform.entity.ThirdPartyLoginEntity;
import com.dalvivex.sdk.platform.entity.TicketEntity;
import com.landaren.combo.common.BaseResponse;
import com.landaren.combo.config.ConfigCenter;
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder;
import com.landaren.combo.net.rxadapter.Result;
import com.landaren.combo.net.rxadapter.RxJavaObservableAdapter;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import rx.Observable;

/**
 * The requests behind {@link AccountService}: one typed method per endpoint, each a path under
 * the {@code accountApi} setting with its headers. Java, so that the Observables' value types stay
 * platform types (callers declare them nullable or not).
 */
final class AccountApi {
    static final String URL_KEY = "accountApi";

    /**
     * Built once by client() and shared by every call; it is volatile for the double-checked lock
     * there.
     */
    private static volatile OkHttpClient client;

    private AccountApi() {
    }

    static Observable<GuestLoginEntity> guestLogin(String lang, Object body) {
        return plain("guest/login", GuestLoginEntity.class, jsonPost(body, lang));
    }

    static Observable<PhoneLoginEntity> autoLogin(String lang, Object body) {
        // Endpoints with their own configurer class get the body already converted by toBody, so
        // an unsupported body throws here, before the configurer exists.
        return plain("account/verify", PhoneLoginEntity.class, new AutoLoginRequestConfigurer(toBody(body), lang));
    }

    static Observable<Result<BaseResponse<PhoneLoginEntity>>> autoLoginV2(String lang, Object body) {
        // V2 forms use result(), so the Observable carries a Result of BaseResponse instead of the
        // bare entity.
        return result("account/verify/v2", PhoneLoginEntity.class, new AutoLoginV2RequestConfigurer(toBody(body), lang));
    }

    static Observable<PhoneLoginEntity> login(String sign, String lang, Object body) {
        // A null sign is passed on as an empty string. The other methods that take a sign put it
        // in the x-rpc-risky header unchanged.
        return plain("account/login", PhoneLoginEntity.class, new LoginRequestConfigurer(toBody(body), orEmpty(sign), lang));
    }

    static Observable<Result<BaseResponse<PhoneLoginEntity>>> loginV2(String sign, String lang, Object body) {
        return result("account/login/v2", PhoneLoginEntity.class, new LoginV2RequestConfigurer(toBody(body), orEmpty(sign), lang));
    }

    static Observable<ThirdPartyLoginEntity> thirdPartyLogin(String lang, Object body) {
        return plain("account/third-party/login", ThirdPartyLoginEntity.class,
                new ThirdPartyLoginRequestConfigurer(toBody(body), lang));
    }

    static Observable<Result<BaseResponse<ThirdPartyLoginEntity>>> thirdPartyLoginV2(String lang, Object body) {
        return result("account/third-party/login/v2", ThirdPartyLoginEntity.class,
                new ThirdPartyLoginV2RequestConfigurer(toBody(body), lang));
    }

    static Observable<PhoneLoginEntity> reactivateAccount(String lang, Object body) {
        return plain("account/reactivate", PhoneLoginEntity.class, new ReactivateAccountRequestConfigurer(toBody(body), lang));
    }

    static Observable<Result<BaseResponse<AgeTicketEntity>>> loadTicket(String lang, String payload) {
        // The payload is a string handed to the configurer as it is, without toBody.
        return result("age-gate/ticket", AgeTicketEntity.class, new LoadTicketRequestConfigurer(payload, lang));
    }

    static Observable<Result<BaseResponse<AgeTicketEntity>>> updateTicket(String lang, Object body) {
        return result("age-gate/ticket/update", AgeTicketEntity.class, new UpdateTicketRequestConfigurer(toBody(body), lang));
    }

    static Observable<Result<BaseResponse<AgeTicketEntity>>> resendEmail(String lang, Object body) {
        return result("age-gate/ticket/resend-email", AgeTicketEntity.class,
                new ResendEmailRequestConfigurer(toBody(body), lang));
    }

    static Observable<Result<BaseResponse<Object>>> requestParentConsent(String lang, Object body) {
        return result("age-gate/ticket/parent-consent", Object.class,
                new RequestParentConsentRequestConfigurer(toBody(body), lang));
    }

    /** The age-gate header tells the server that this client handles the pay age gate (148/149). */
    static Observable<CreateOrderEntity> createOrder(String lang, Object body) {
        return plain("order/create", CreateOrderEntity.class, jsonPost(body, lang, new Pair<>("x-rpc-age_gate", "true")));
    }

    static Observable<Result<BaseResponse<CreateOrderEntity>>> createOrderV2(String lang, Object body) {
        // Carries the same age-gate header as createOrder; only the answer's wrapping differs.
        return result("order/create/v2", CreateOrderEntity.class, jsonPost(body, lang, new Pair<>("x-rpc-age_gate", "true")));
    }

    static Observable<PayVerifyEntity> payVerify(String lang, Object body) {
        return plain("order/verify", PayVerifyEntity.class, jsonPost(body, lang));
    }

    static Observable<FirstPaymentEntity> firstPayment(String lang, Object body) {
        return plain("order/first-payment", FirstPaymentEntity.class, jsonPost(body, lang));
    }

    static Observable<Object> ackNewerDevices(String lang, Object body) {
        return plain("device/ack-newer", Object.class, jsonPost(body, lang));
    }

    static Observable<PreGrantTicketEntity> preGrant(String sign, String lang, Object body) {
        // The sign goes in the x-rpc-risky header, added after the common headers.
        return plain("device/pre-grant", PreGrantTicketEntity.class, jsonPost(body, lang, new Pair<>("x-rpc-risky", sign)));
    }

    static Observable<GrantEntity> grant(String lang, Object body) {
        return plain("device/grant", GrantEntity.class, jsonPost(body, lang));
    }

    static Observable<RiskyCheckEntity> check(String lang, Object body) {
        return plain("risky/check", RiskyCheckEntity.class, jsonPost(body, lang));
    }

    static Observable<TicketEntity> createTicket(String lang, Object body) {
        return plain("ticket/create", TicketEntity.class, jsonPost(body, lang));
    }

    static Observable<Object> emailCaptcha(String sign, String lang, Object body) {
        return plain("captcha/email", Object.class, jsonPost(body, lang, new Pair<>("x-rpc-risky", sign)));
    }

    static Observable<Object> bindEmail(String lang, Object body) {
        return plain("account/bind-email", Object.class, jsonPost(body, lang));
    }

    static Observable<Object> sendMobileCaptcha(String sign, String lang, Object body) {
        return plain("captcha/mobile/send", Object.class, jsonPost(body, lang, new Pair<>("x-rpc-risky", sign)));
    }

    static Observable<Object> verifyMobileCaptcha(String lang, Object body) {
        return plain("captcha/mobile/verify", Object.class, jsonPost(body, lang));
    }

    static Observable<Object> guestBind(String lang, Object body) {
        return plain("guest/bind", Object.class, jsonPost(body, lang));
    }

    static Observable<Object> thirdPartyBind(String lang, Object body) {
        return plain("account/third-party/bind", Object.class, jsonPost(body, lang));
    }

    private static <T> Observable<T> plain(String path, Type type,
                                           Function1<OkHttpRequestBuilder, OkHttpRequestBuilder> configurer) {
        // The Observable carries the response parsed as type; the request and the client are fixed
        // when this method runs.
        return RxJavaObservableAdapter.INSTANCE.adapt(new AccountCall<T>(client(), request(path, configurer), type));
    }

    private static <T> Observable<Result<BaseResponse<T>>> result(String path, Type type,
                                                                Function1<OkHttpRequestBuilder, OkHttpRequestBuilder> configurer) {
        // The same call as plain(), adapted with adaptResult, so the value is a Result of
        // BaseResponse of T.
        return RxJavaObservableAdapter.INSTANCE.adaptResult(new AccountCall<T>(client(), request(path, configurer), type));
    }

    /** The URL is read per call, so an environment switch applies to the next request. */
    private static Request request(String path, Function1<OkHttpRequestBuilder, OkHttpRequestBuilder> configurer) {
        // The base URL is looked up when the endpoint method runs, before any subscription.
        String base = ConfigCenter.INSTANCE.currentConfig().url(URL_KEY);
        return configurer.invoke(new OkHttpRequestBuilder(joinUrl(base, path))).build();
    }

    static String joinUrl(String base, String path) {
        // Adds a slash only when the base lacks one: a base ending "/v1" or "/v1/" joined with
        // "guest/login" gives ".../v1/guest/login" in both cases.
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    /** A JSON POST with the headers that every call of this API carries, plus {@code extra} ones. */
    @SafeVarargs
    private static Function1<OkHttpRequestBuilder, OkHttpRequestBuilder> jsonPost(
            Object body, String lang, Pair<String, String>... extra) {
        // The lambda runs inside request(), so toBody and the package-name lookup happen when the
        // endpoint method is called.
        return builder -> {
            OkHttpRequestBuilder b = builder.post(toBody(body)).headers(
                    new Pair<>("Content-Type", "application/json"),
                    new Pair<>("Accept", "application/json"),
                    new Pair<>("X-Rpc-Language", lang),
                    new Pair<>("x-rpc-package_name", SdkConfig.getInstance().getPackageName()));
            // Extra pairs are applied in a second headers call, after the four common ones; with
            // none, that call is skipped.
            return extra.length == 0 ? b : b.headers(extra);
        };
    }

    /** A request body as given, or a map sent as JSON. */
    @SuppressWarnings("unchecked")
    private static RequestBody toBody(Object body) {
        // A ready RequestBody is sent as it is, whatever its content type.
        if (body instanceof RequestBody) return (RequestBody) body;
        // Maps are handed to HttpCompleteUtils to become the body.
        if (body instanceof Map) return HttpCompleteUtils.generateRequestBody((Map<String, ?>) body);
        // Null and every other type throw IllegalArgumentException naming the type, and the
        // endpoint method throws it at once.
        throw new IllegalArgumentException("unsupported request body " + (body == null ? "null" : body.getClass().getName()));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static OkHttpClient client() {
        // Double-checked locking: the unlocked check keeps later calls from taking the lock, and
        // the second check under the class lock stops two first callers from building two clients.
        if (client == null) {
            synchronized (AccountApi.class) {
                if (client == null) {
                    // Connect, read and write each time out after 10 seconds. The client is never
                    // rebuilt, so these limits apply to every request.
                    client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }
}
