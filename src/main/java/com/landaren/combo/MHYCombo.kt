/*
 * Dispatches the game's string-named calls to SDK modules through one fixed table of handlers
 * keyed by function name. Each invoke first runs start, which wires the modules into ComboInternal
 * once and installs passport, reporting and link handling. The auto-test mock may then answer the
 * call instead, and otherwise the call is looked up in the table. A handler gets the raw parameter
 * text and an IInvokeCallback carrying the call's index. It either returns its direct answer or
 * returns null and answers later through the callback; unknown names get -1 through the callback.
 */
package com.landaren.combo

import android.app.Application
import com.google.gson.Gson
import com.landaren.combo.account.os.AccountModule
import com.landaren.combo.account.os.PAY_MODULE
import com.landaren.combo.framework.ModulesManager
import com.torvinor.forMDKOS.module.implementation.PayModule
import com.torvinor.module.passport.platform.os.PassportPlatformOSHandler
import com.torvovex.ui.custom.PassportOSWebHelper
import com.landaren.combo.ad.consent.ConsentModel
import com.landaren.combo.ad.consent.manage.ConsentManagePreferencesPluginUIController
import com.landaren.combo.ad.consent.privacy.ConsentPrivacyPluginUIController
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.PermissionRequestInfoV2
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.plugin.ui.ReplaceableUIModule1
import com.landaren.combo.tracer.TraceSetup
import com.landaren.combo.tracer.ComboTraceProxy
import com.dalvivex.sdk.platform.module.firebase.FirebaseHelper
import com.dalvivex.sdk.platform.module.other.view.MovableImageViewUtils
import com.torvinor.framework.drm.DrmManager
import com.torvinor.openapi.ComboApplication
import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.module.launch.LaunchHandler
import com.torvinor.module.notice.NoticeHandler
import com.torvinor.module.ua.IUAResultCallback
import com.torvinor.module.ua.UAModule
import com.torvinor.module.webview.WebViewModule
import com.landaRen.sdk.inner.LinkInnerOpenManager
import com.landaren.stub.ad.AdReport
import com.landaren.stub.ad.Attribution
import org.json.JSONObject

/**
 * The game's entry to the SDK (its name is the one the modules import). After
 * `SDKConfig.instance.init(activity, callback)` the game calls [invoke] with a function name,
 * `module_function`; an answer that comes later reaches the game through
 * `SDKConfig.callback(funcName, result)`, a direct answer is [invoke]'s return value.
 */
object MHYCombo {

    /** Parameters the game passed at start, e.g. "userAgreementWebLanguage". */
    val params: MutableMap<String, Any?> = HashMap()

    /**
     * Set to AccountModule in start, so it stays null until the first invoke; Volatile lets other
     * threads see that write.
     */
    @Volatile
    var account: IAccountModule? = null

    /**
     * Same value as account, so it is null until the first invoke has run start.
     */
    fun accountModule(): IAccountModule? = account

    /**
     * Returning null tells invoke that the answer travels through the callback; invoke then hands
     * the game an empty string.
     */
    private fun interface Handler {
        /** Runs one game call; returns its direct answer, or null when the answer comes later. */
        fun handle(params: String?, callback: IInvokeCallback): String?
    }

    /**
     * Read once when the object initializes; every launch_ entry below shares this instance.
     */
    private val launch = LaunchHandler.instance

    /**
     * Immutable and built at class initialization. Each entry gets whatever string the game
     * passed, and entries that parse it go through json, which turns null or blank into an empty
     * object but throws on malformed text.
     */
    private val handlers: Map<String, Handler> = mapOf(
        "ad_consent_check" to Handler { _, cb ->
            ConsentModel.fetchFromServer {
                // The banner shows only when the server config enables it and the user has not
                // already chosen; this runs inside the fetch callback, after the server has
                // answered.
                val show = ConsentModel.getServerConfig().enableConsentBanner && !ConsentModel.userAlreadySet
                if (show) ConsentPrivacyPluginUIController().show()
                // Answers whether or not the banner opened.
                cb.callbackSuccess(if (show) "shown" else "not needed", "shown", show)
            }
            // Null because the answer arrives only after the server fetch.
            null
        },
        "ad_consent_manage" to Handler { _, _ -> ConsentManagePreferencesPluginUIController().show(); "" },
        "ua_show_user_agreement" to Handler { _, cb -> UAModule.showUserAgreement(uaCallback(cb)); null },
        "ua_show_user_agreement_with_params" to Handler { p, cb -> UAModule.showUserAgreementWithParams(p, uaCallback(cb)); null },
        "ua_show_user_agreement_with_params_v2" to Handler { p, cb -> UAModule.showUserAgreementWithParamsV2(p, uaCallback(cb)); null },
        "ua_show_with_token" to Handler { p, cb -> UAModule.showWithToken(p, uaCallback(cb)); null },
        "ua_hide" to Handler { _, _ -> UAModule.hide(); "" },
        "ua_set_enable" to Handler { p, _ -> UAModule.setEnable(p.toBoolean()); "" },
        "ua_set_env" to Handler { p, _ -> UAModule.setEnv(p); "" },
        "ua_set_language" to Handler { p, _ -> UAModule.setLanguage(p); "" },
        "launch_show_notification" to Handler { p, _ -> launch.showNotification(p); "" },
        "launch_del_notification" to Handler { p, _ -> launch.delNotification(p); "" },
        "launch_open_notification_setting" to Handler { _, _ -> launch.openNotificationSetting(); "" },
        "launch_open_notification_setting_v2" to Handler { p, _ -> launch.openNotificationSettingV2(requestInfo(p)); "" },
        "launch_open_url" to Handler { p, _ -> launch.openUrl(p); "" },
        "launch_is_taptap_installed" to Handler { _, _ -> launch.isTapTapInstalled().toString() },
        "launch_open_taptap_link" to Handler { p, cb ->
            launch.openTapTapLink(p, { cb.callbackSuccess("open success") }, { cb.callback(-1, it) }); null
        },
        "launch_is_permission_open" to Handler { p, _ -> launch.isPermissionOpen(p).toString() },
        "launch_is_multi_permission_open" to Handler { p, _ -> launch.isMultiPermissionOpen(p).toString() },
        "launch_request_permission" to Handler { p, cb -> launch.requestPermission(p, cb); null },
        "launch_request_multi_permission" to Handler { p, cb -> launch.requestMultiPermission(p, cb); null },
        "launch_request_permission_v2" to Handler { p, cb ->
            launch.requestPermissionV2(json(p).optString("permission"), requestInfo(p), cb); null
        },
        "launch_get_safe_area" to Handler { _, cb -> launch.getSafeArea(cb); null },
        "launch_set_safe_area_changed_notify_switch" to Handler { p, _ ->
            launch.setSafeAreaChangedNotifySwitch(p.toBoolean()); ""
        },
        "launch_get_vibration_supported_type" to Handler { _, _ -> launch.getVibrationSupportedType() },
        "launch_trigger_vibration" to Handler { p, _ ->
            val args = json(p)
            // A missing amplitude defaults to 1.0 and a missing time to 0; blank params give an
            // empty object, so both defaults apply.
            launch.triggerVibration(args.optLong("time"), args.optDouble("amplitude", 1.0)); ""
        },
        "launch_set_global_auto_test" to Handler { p, _ -> launch.setGlobalAutoTest(p); "" },
        "launch_add_header_for_ui_test" to Handler { p, _ -> launch.addHeaderForUiTest(p.toBoolean()); "" },
        "launch_show_rating_badge" to Handler { _, _ -> MovableImageViewUtils.show(SDKConfig.instance.activity); "" },
        "launch_hide_rating_badge" to Handler { _, _ -> MovableImageViewUtils.hide(SDKConfig.instance.activity); "" },
        "launch_is_gray" to Handler { p, _ -> DrmManager.isGray(p.orEmpty()).toString() },
        "launch_get_sdk_info" to Handler { _, _ -> sdkInfo() },
        "tracer_record_game_event" to Handler { p, _ -> ComboTraceProxy.recordGameEvent(p.orEmpty()); "" },
        "plugin_do_action" to Handler { p, cb ->
            val args = json(p)
            // doAction answers through the callback and returns whether an element with that id
            // exists; missing params become an empty object.
            val found = ReplaceableUIManager.doAction(args.optString("element_id"), args.optJSONObject("params") ?: JSONObject(),
                object : INormalCallback {
                    // A null result is passed on as the empty string.
                    override fun onSuccess(result: String?) = cb.callbackSuccess(result.orEmpty())
                    // The failure's code is kept, and a missing exception gives an empty message.
                    override fun onFailed(code: Int, e: Exception?) = cb.callback(code, e?.message.orEmpty())
                })
            // Runs only when no element matched; otherwise the answer comes from the
            // INormalCallback above.
            if (!found) cb.callback(-1, "no such element: ${args.optString("element_id")}")
            null
        },
        "login_init" to Handler { _, cb -> AccountModule.realInitForInvoke(cb); null },
        "login_set_environment" to Handler { p, cb ->
            val env = p.orEmpty().trim().toIntOrNull()
            // A non-numeric value such as "dev" answers -1 through the callback and leaves the
            // environment unchanged, while " 3 " is trimmed to 3 and applied. The direct answer is
            // "" either way.
            if (env == null) cb.callback(-1, "not an environment: $p") else AccountModule.setEnvironment(env); ""
        },
        "login_login" to Handler { _, cb -> AccountModule.loginForInvoke(cb); null },
        "login_logout" to Handler { _, cb -> AccountModule.logoutForInvoke(cb); null },
        "login_logout_without_confirm" to Handler { _, cb -> AccountModule.logoutWithoutConfirmForInvoke(cb); null },
        "login_enter_game" to Handler { p, cb -> AccountModule.enterGameForInvoke(p, cb); null },
        "login_will_enter_game" to Handler { p, cb -> AccountModule.willEnterGameForInvoke(p, cb); null },
        "login_switch_role" to Handler { _, cb -> AccountModule.switchRoleForInvoke(cb); null },
        "login_create_role" to Handler { p, _ -> AccountModule.createRoleForInvoke(p); "" },
        "login_level_up" to Handler { p, _ -> AccountModule.levelUpForInvoke(p); "" },
        "login_set_server_id" to Handler { p, _ -> AccountModule.setServerIdForInvoke(p); "" },
        "login_exit" to Handler { _, cb -> AccountModule.exitForInvoke(cb); null },
        "login_open_url_with_login_status" to Handler { p, _ ->
            val args = json(p)
            // type defaults to "0" when absent.
            AccountModule.openUrlWithLoginStatus(args.optString("url"), args.optString("type", "0")); ""
        },
        "login_open_user_center" to Handler { _, cb -> AccountModule.openUserCenterForInvoke(cb); null },
        "login_bind_mobile" to Handler { _, cb -> AccountModule.bindMobileForInvoke(cb); null },
        "login_bind_email" to Handler { _, cb -> AccountModule.bindEmailForInvoke(cb); null },
        "login_bind_realname" to Handler { _, cb -> AccountModule.bindRealNameForInvoke(cb); null },
        "login_verify_email" to Handler { _, cb -> AccountModule.verifyEmailForInvoke(cb); null },
        "login_guest_bind_phone" to Handler { _, cb -> AccountModule.guestBindPhoneForInvoke(cb); null },
        // Pay and products: pay_order's params {amount, product_id, currency, name, desc, expend,
        // order_id, notify_url, price_tier, goods_plat, biz_meta}; product lists take
        // {currency, data} where data is the JSON array the pay module parses.
        "pay_order" to Handler { p, cb ->
            val a = json(p)
            // Absent and empty keys both become null, so the pay module cannot tell them apart.
            fun s(key: String) = a.optString(key).ifEmpty { null }
            // amount is null only when the key is absent; a present but non-numeric amount gives 0
            // through optInt.
            AccountModule.payForInvoke(if (a.has("amount")) a.optInt("amount") else null, s("product_id"), s("currency"),
                s("name"), s("desc"), s("expend"), s("order_id"), s("notify_url"), s("price_tier"), s("goods_plat"),
                s("biz_meta"), cb); null
        },
        "login_get_price_tier" to Handler { p, cb -> AccountModule.getPriceTierForInvoke(p, cb); null },
        "login_get_product_list" to Handler { p, cb ->
            val a = json(p)
            // data is passed on as JSON text: an array is serialized again, and a missing key
            // gives null.
            AccountModule.getProductListForInvoke(a.optString("currency"), a.opt("data")?.toString(), cb); null
        },
        "login_set_products" to Handler { p, cb -> AccountModule.setProductsForInvoke(p, cb); null },
        "login_get_goods_list" to Handler { p, cb -> AccountModule.getGoodsListForInvoke(p, cb); null },
        "login_show_promotional_message" to Handler { _, cb -> AccountModule.showPromotionalMessageForInvoke(cb); null },
        "webview_set_volume" to Handler { p, _ -> WebViewModule.setVolume(json(p)); "" },
        "webview_set_joypad" to Handler { p, _ -> WebViewModule.setJoyPad(json(p)); "" },
    )

    /**
     * Runs the game's call [funcName] with its [params] (a JSON text or a plain value); [index]
     * is echoed in each later answer so the game can match it to the call.
     */
    @JvmStatic
    @JvmOverloads
    fun invoke(funcName: String, params: String?, index: Int = 0): String {
        // Runs before the mock check and the handlers, since the handlers reach modules that start
        // wires up; repeat calls return at once.
        start()
        // While automated tests run, calls get their mock answers; the switch itself stays real.
        if (funcName != "launch_set_global_auto_test" && launch.needMockFunction(funcName)) {
            // The first mock result goes out on the asynchronous callback channel and the second
            // becomes the direct return, so a mocked call answers on both paths.
            val mock = launch.mockFunctionDueAutoTest(funcName, index, false)
            SDKConfig.instance.callback(funcName, mock)
            return launch.mockFunctionDueAutoTest(funcName, index, true)
        }
        // Only plugin_do_action gets a callback bound to ReplaceableUIModule1; all other calls use
        // the two-argument form.
        val callback = if (funcName == "plugin_do_action") {
            IInvokeCallback(index, funcName, ReplaceableUIModule1)
        } else {
            IInvokeCallback(index, funcName)
        }
        val handler = handlers[funcName]
        // Unknown names still answer through the callback with -1 and return the empty string, so
        // the game sees the error through its callback.
        if (handler == null) {
            callback.callback(-1, "no such function: $funcName")
            return ""
        }
        // A handler's null becomes "", so the direct answer is never null.
        return handler.handle(params, callback) ?: ""
    }

    /** The agreement page's outcome: shown (0) or skipped (1), then accepted (0) or refused (-1). */
    private fun uaCallback(cb: IInvokeCallback) = object : IUAResultCallback {
        override fun onShown() = cb.callbackSuccess("shown", "state", "shown")
        override fun onSkip(message: String?) = cb.callback(1, message, "state", "skip")
        override fun onAccept() = cb.callbackSuccess("accepted", "state", "accept")
        override fun onRefuse() = cb.callback(-1, "refused", "state", "refuse")
    }

    /**
     * Read and written only inside the synchronized start, so two first calls on different threads
     * run the set-up once.
     */
    @Volatile
    private var started = false

    /** Joins the modules once, on the game's first call (after SDKConfig's init). */
    @Synchronized
    private fun start() {
        if (started) return
        // Set before the set-up work, so a set-up step that throws is not run again on the next
        // call.
        started = true
        // Registers the module objects into ComboInternal before the context-dependent set-up
        // below.
        ComboInternal.ua = UAModule
        ComboInternal.notice = NoticeHandler.instance
        ComboInternal.webView = WebViewModule
        ComboInternal.attribution = Attribution
        ComboInternal.adReport = AdReport
        account = AccountModule
        // Passes a factory rather than an instance, so no PayModule is built in this method.
        ModulesManager.registerModule(PAY_MODULE) { PayModule() }
        ComboInternal.accountChannel = AccountModule
        // Without an application context, the passport, info, reporting and link set-up is
        // skipped, and start does not run again to retry it.
        ComboApplication.getContext()?.let { context ->
            // The passport module (the account SDK) is set up first, so reporting has its URLs.
            PassportPlatformOSHandler.install(context, PassportOSWebHelper())
            // SDKInfo is initialized ahead of TraceSetup and the link manager.
            SDKInfo.initSDKInfo(context)
            // Reporting starts here; the account SDK's upload addresses come with the passport
            // set-up, and until then its diagnostic config fetch is skipped (no base URL).
            TraceSetup.init(context)
            LinkInnerOpenManager.init()
        }
        (ComboApplication.getContext()?.applicationContext as? Application)?.let { AccountModule.init(it) }
        // Runs even when no context was available.
        FirebaseHelper.listenAttributionInit()
    }

    /** The SDK's identity as the game may log it: versions, channel, device and area. */
    private fun sdkInfo(): String = JSONObject()
        .put("combo_version", SDKInfo.getComboVersion())
        .put("channel_id", SDKInfo.getChannelId())
        .put("sub_channel_id", SDKInfo.subChannelId())
        .put("game_biz", SDKInfo.gameBiz())
        .put("device_id", SDKInfo.deviceId())
        .put("country_code", SDKInfo.countryCode())
        .put("cloud_game", SDKInfo.isCloudGame())
        .toString()

    /**
     * Null or blank input gives an empty object, so opt lookups fall back to their defaults;
     * non-JSON text throws JSONException out of the handler and invoke.
     */
    private fun json(params: String?): JSONObject =
        if (params.isNullOrBlank()) JSONObject() else JSONObject(params)

    /**
     * Only the request_info object is converted; when it is missing, Gson parses "{}" into an
     * object whose fields keep their defaults.
     */
    private fun requestInfo(params: String?): PermissionRequestInfoV2 =
        Gson().fromJson(json(params).optJSONObject("request_info")?.toString() ?: "{}", PermissionRequestInfoV2::class.java)
}
