/*
 * Bridges invoke-style game calls to the account channel. Each ...ForInvoke method wraps an
 * IInvokeCallback in the channel's own callback type, forwards the request, and turns the
 * channel's outcomes into result codes and messages for the game. The object implements
 * IChannelModule by delegating to channelModule, and most overrides simply forward there, while
 * logout, hasUserCenter and the role and server getters add behaviour or read SDKData instead.
 * ComboLoginManager is told of the init outcome, user data and enter-game success, so it holds the
 * login state these calls share. Anti-indulgence is started on entering the game, stopped on
 * background or combo logout, and restarted on foreground.
 */
package com.landaren.combo.account.os

import android.app.Application
import android.text.TextUtils
import com.torvinor.framework.AbnormalCheck
import com.torvinor.framework.trace.FrameworkTracker
import com.torvinor.module.platform.CommonUIManager
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.module.ai.AntiIndulgenceManagerV2
import com.torvinor.module.platform.utils.PlatformTools
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.constants.KibanaAlarmCode
import com.landaren.combo.SDKInternalTracer
import com.landaren.combo.account.ComboLoginManager
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.LifecycleObservable
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IChannelModule
import com.landaren.combo.interf.IGameLifecycle
import com.landaren.combo.telemetry.TelemetryReportWorker
import com.landaRen.sdk.inner.LinkInnerOpenManager
import com.landaren.combo.trace.H5LogProxy
import com.landaren.platform.utilities.LifecycleIdHelper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import java.util.HashMap

/**
 * The class delegation supplies any IChannelModule member not overridden below, and members
 * written here take precedence over the delegate.
 */
internal object AccountModule : IOSChannelModule, IChannelModule by channelModule, IGameLifecycle {

    /**
     * Runs once, when the object is first accessed, so the login manager receives channelModule
     * and the lifecycle hooks are registered before the first accessing call proceeds.
     */
    init {
        ComboLoginManager.setAccountModuleImpl(channelModule)
        LifecycleObservable.registerApplicationObserver(object : LifecycleObservable.ApplicationLifecycleCallback() {
            override fun onForeground() {
                // Foreground restarts the anti-indulgence manager and background stops it, so it
                // is stopped whenever the app goes to background.
                AntiIndulgenceManagerV2.getInstance().restart()
            }

            override fun onBackground() {
                AntiIndulgenceManagerV2.getInstance().stop()
            }
        })
    }

    /**
     * Init without the invoke wrapper; realInitForInvoke adds the environment check and the result
     * translation around this call.
     */
    override fun realInit(callback: IAccountModule.IAccountModuleInitCallback) {
        channelModule.realInit(callback)
    }

    fun realInitForInvoke(callback: IInvokeCallback) {
        ComboInternal.performanceModule()?.onActionStart("COMBO_INIT", "NET")
        // The abnormal-environment check gates init: any code other than NORMAL reports -115 with
        // the check's message and returns before realInit, so neither init callback fires.
        val result = AbnormalCheck.getCheckResult()
        if (result.code != AbnormalCheck.AbnormalCode.NORMAL) {
            callback.callback(-115, result.msg)
            return
        }
        realInit(object : IAccountModule.IAccountModuleInitCallback {
            override fun onSuccess(message: String?) {
                // The login manager, internal tracer, H5 alarm and tracker are all told of success
                // before the game sees the result, so a game that reacts immediately already finds
                // init marked as done.
                ComboLoginManager.initSuccess()
                SDKInternalTracer.setInitStatus(true)
                H5LogProxy.alarmForInitSuccess()
                SDKTrackerImpl.trackInitSuccess()

                callback.callbackSuccess(message)
            }

            override fun onFailure(code: Int, message: String?) {
                ComboLoginManager.initFailure(message)
                SDKInternalTracer.setInitStatus(false, message ?: "init failure")
                H5LogProxy.alarmForInitFailure(message ?: "", code)
                SDKTrackerImpl.trackInitFailure(message)

                // The channel's failure code is mapped to a platform init code. Only for the
                // SDK-config-error case does the game get a localized text, with the original
                // channel code passed to format; every other case keeps the channel's message.
                val platformCode = AccountCallbackResultHelper.convertAccountCode2InitCode(code)
                val platformMessage = when (platformCode) {
                    ComboResultCode.COMBO_INIT_FAILED_SDK_CONFIG_ERROR -> PlatformTools.getString(
                            "network_re_request_sdk_error"
                    ).format(code)
                    else -> message
                }?.let {
                    // The ?.let covers the whole when result, so a null channel message stays null
                    // and any other message is trimmed by SDKUtils.trimByLengthToUtf8 with a limit
                    // of 512.
                    SDKUtils.trimByLengthToUtf8(it, 512)
                }

                callback.callback(platformCode, platformMessage)
            }
        })

        // This end mark is recorded as soon as realInit returns, independent of when either init
        // callback runs.
        ComboInternal.performanceModule()?.onActionEnd("COMBO_INIT")
    }

    fun loginForInvoke(callback: IInvokeCallback) {

        ComboInternal.performanceModule()?.onActionStart("LOGIN", "UI")
        // A fresh login lifecycle id is built from the device id before tracking and login, so all
        // tracking for this attempt shares that id.
        LifecycleIdHelper.initLoginLifecycleId(
                LifecycleIdHelper.AREA.OS, SDKInfo.deviceId()
        )

        FrameworkTracker.log(FrameworkTracker.GAME_CALL_LOGIN)
        FrameworkTracker.log(FrameworkTracker.USER_CHANNEL_LOGIN)

        login(object : IAccountModule.ILoginCallback {
            override fun onSuccess(message: String?) {
                logI("AccountModule.loginForInvoke.onSuccess message:$message")
                // The user data returned to the game is built by the login manager from the init
                // data's notifyPlatformLoginResult value.
                val userData = ComboLoginManager.userData(
                        PlatformTools.getInitData().notifyPlatformLoginResult
                )
                callback.callbackSuccess(message, "data", userData)
            }

            override fun onCancel() {
                // Cancellation gets the LOGIN_CALLBACK_CANCEL code instead of going through the
                // failure path.
                callback.callback(LOGIN_CALLBACK_CANCEL, "Login Cancel")
            }


            override fun onFailure(code: Int, message: String?) {
                val meta = when (code) {
                    // The invalid access-code, uid and access-token failures get the token-expired
                    // title and content, and any other code gets the default failure texts. The
                    // channel's own code and message still pass through unchanged; these texts are
                    // only added as meta.
                    ErrCode.LOGIN_FAILED_ACCESS_CODE_INVALID, ErrCode.LOGIN_FAILED_UID_INVALID, ErrCode.LOGIN_FAILED_ACCESS_TOKEN_INVALID -> {
                        mutableListOf(
                                Pair(
                                        "title",
                                        PlatformTools.getString("login_access_token_expired_title")
                                ),
                                Pair(
                                        "content",
                                        PlatformTools.getString("login_access_token_expired_content")
                                ),
                        )
                    }
                    else -> {
                        mutableListOf(
                                Pair(
                                        "title",
                                        PlatformTools.getString("login_failed_default_title")
                                ),
                                Pair(
                                        "content",
                                        PlatformTools.getString("login_failed_default_content")
                                ),
                        )
                    }
                }
                logI("AccountModule.loginForInvoke.onFailure code:$code message:$message")
                // meta is the list of title and content pairs, serialized by
                // SDKUtils.map2JsonString and attached under the "meta" key.
                callback.callback(code, message, "meta", SDKUtils.map2JsonString(meta, null))
            }
        })
    }

    fun logoutForInvoke(callback: IInvokeCallback) {
        ComboInternal.performanceModule()?.onActionStart("LOGOUT", "UI")
        // Logout is tracked before the confirmation dialog appears, so it is recorded even if the
        // user then cancels.
        MDKOSTracker.trackLogout(1)
        // This calls the overridden logout below, which shows a confirmation dialog first;
        // cancelling it runs an empty handler, so none of these callbacks is called in that case.
        logout(object : IAccountModule.ILogoutCallback {
            override fun onSuccess(message: String?) {
                callback.callbackSuccess(message)
            }

            override fun onFailure(code: Int, message: String?) {
                callback.callback(code, message)
            }

            // A logout the channel performed without confirmation is reported with
            // INTERNAL_CALL_BACK_TRIGGER_LOGOUT_WITHOUT_CONFIRM rather than as a success.
            override fun onLogoutWithoutConfirm(message: String?) {
                callback.callback(INTERNAL_CALL_BACK_TRIGGER_LOGOUT_WITHOUT_CONFIRM,message)
            }

        })
    }

    fun logoutWithoutConfirmForInvoke(callback: IInvokeCallback) {
        // Goes straight to the channel's logoutWithoutConfirm and skips the dialog that
        // logoutForInvoke shows; outcomes map to the same codes.
        logoutWithoutConfirm(object : IAccountModule.ILogoutCallback {
            override fun onSuccess(message: String?) {
                callback.callbackSuccess(message)
            }

            override fun onFailure(code: Int, message: String?) {
                callback.callback(code, message)
            }

            override fun onLogoutWithoutConfirm(message: String?) {
                callback.callback(INTERNAL_CALL_BACK_TRIGGER_LOGOUT_WITHOUT_CONFIRM,message)
            }
        })
    }

    fun enterGameForInvoke(params: String?, callback: IInvokeCallback) {
        ComboInternal.performanceModule()?.onActionStart("ENTER_GAME", "LOCAL")
        // Entering the game has no network step. The game is told of success first, then
        // enterGameSuccess starts anti-indulgence and informs the login manager, all on the
        // calling thread.
        callback.callbackSuccess("enter_game success")
        FrameworkTracker.log(FrameworkTracker.GAME_ENTER_GAME)
        enterGameSuccess(params)
        ComboInternal.performanceModule()?.onActionEnd("ENTER_GAME")
    }

    fun willEnterGameForInvoke(params: String?, callback: IInvokeCallback) {
        ComboInternal.performanceModule()?.onActionStart("WILL_ENTER_GAME", "NET")
        // The role data in params is resolved first, so the login manager has it before
        // startWillEnterGame runs.
        ComboLoginManager.resolveUserData(params)
        FrameworkTracker.log(FrameworkTracker.GAME_ENTER_GAME)
        // t0 is the start time for every outcome below. Each branch reads t1 when its callback
        // fires and reports t1 - t0; for example, t0 = 10000 and t1 = 10420 give a duration of 420
        // ms.
        val t0 = System.currentTimeMillis()

        ComboLoginManager.startWillEnterGame(object : ComboLoginManager.IWillEnterGameCallback {
            override fun onSuccess() {
                val t1 = System.currentTimeMillis()
                callback.callbackSuccess("will_enter_game success")
                // Only this outcome runs enterGameSuccess; the three blocking outcomes below do
                // not start anti-indulgence on this path.
                enterGameSuccess(params)
                ComboInternal.performanceModule()?.onActionEnd("WILL_ENTER_GAME", duration = t1 - t0)
            }

            override fun needAntiIndulgence(msg: String?) {
                val t1 = System.currentTimeMillis()
                // The login manager's message goes to the game with -117, with an empty string
                // replacing null.
                callback.callback(-117, msg ?: "")
                ComboInternal.performanceModule()?.onActionEnd(
                    "WILL_ENTER_GAME", "WEG_ANTI_INDULGENCE", t1 - t0
                )
            }

            override fun needRealName() {
                val t1 = System.currentTimeMillis()
                val message = PlatformTools.getString("oversea_realname")
                // Real-name is reported to the game as -118 with the localized oversea_realname
                // text before the channel is asked to handle it.
                callback.callback(-118, message)
                // The qualified this is required here. An unqualified needRealName() would resolve
                // to this callback's own override and call itself; this form reaches the module's
                // needRealName, which forwards to channelModule.
                this@AccountModule.needRealName()
                ComboInternal.performanceModule()?.onActionEnd(
                    "WILL_ENTER_GAME", "WEG_REAL_NAME", t1 - t0
                )
            }

            override fun needGuardian() {
                val t1 = System.currentTimeMillis()
                val message = PlatformTools.getString("oversea_guardian")
                callback.callback(-119, message)
                // As with real-name, the game gets -119 first and the qualified call reaches the
                // module's needGuardian instead of this callback's own override.
                this@AccountModule.needGuardian()
                ComboInternal.performanceModule()?.onActionEnd(
                    "WILL_ENTER_GAME", "WEG_GUARDIAN", t1 - t0
                )
            }
        })
    }

    fun switchRoleForInvoke(callback: IInvokeCallback) {
        // Only the start of SWITCH_ROLE is marked here; success and failure pass the channel's
        // code and message through unchanged.
        ComboInternal.performanceModule()?.onActionStart("SWITCH_ROLE", "LOCAL")
        switchRole(object : IAccountModule.ISwitchRoleCallback {
            override fun onSuccess(message: String?) {
                callback.callbackSuccess(message)
            }

            override fun onFailure(code: Int, message: String?) {
                callback.callback(code, message)
            }
        })
    }

    fun guestBindPhoneForInvoke(callback: IInvokeCallback) {
        guestBindPhone(object : IAccountModule.IGuestBindCallback {
            override fun onSuccess() {
                callback.callbackSuccess(null)
            }

            override fun onFailure() {
                // The guest-bind callback carries no code or message, so every failure reaches the
                // game as -1 with a null message.
                callback.callback(-1, null)
            }
        })
    }

    fun createRoleForInvoke(params: String?) {
        // Both role hooks first resolve params into the login manager's user data, so the channel
        // calls that follow see the updated role.
        ComboLoginManager.resolveUserData(params)
        createRole()
    }

    fun levelUpForInvoke(params: String?) {
        ComboLoginManager.resolveUserData(params)
        // Before the channel's levelUp, the raw params also go to the internal notice module when
        // one exists.
        ComboInternal.noticeInternal()?.levelUp(params)
        levelUp()
    }

    fun setServerIdForInvoke(params: String?) {
        // A null or empty id is ignored entirely. Otherwise the same string is stored as the game
        // data's serverId and the config region and is passed to the notice module, so getServerId
        // returns it afterwards.
        if (!TextUtils.isEmpty(params)) {
            SDKData.getInstance().gameData.serverId = params!!
            SdkConfig.getInstance().gameConfig.region = params
            ComboInternal.noticeInternal()?.setServerID(params)
        }
    }

    /**
     * Payment runs in two stages: the login manager first creates an order, then the channel pays
     * with the order id and amount that creation returned, not the game's orderId and amount.
     * notifyUrl and priceTier reach only order creation, while foreignSerialNo and encodedOid come
     * only from it.
     */
    fun payForInvoke(
        amount: Int?, gameProductId: String?, currency: String?,
        productName: String?, productDesc: String?, expend: String?,
        orderId: String?, notifyUrl: String?, priceTier: String?,
        goodsPlat: String?, bizMeta: String?, callback: IInvokeCallback
    ) {

        //进行创建订单ID流程
        ComboLoginManager.createOrderId(
            amount, gameProductId, currency, productName, productDesc, orderId,
            notifyUrl, priceTier, expend, extensionCreateOrderParams(), goodsPlat, bizMeta,
            object : ComboLoginManager.ICreateOrderIdCallback {
                override fun onSuccess(realOrderId: String?, realAmount: Int?,
                                       foreignSerialNo: String?, encodedOid: String?) {

                    // The argument order differs from createOrderId: expend comes before the order
                    // id and currency after it, matching pay's own parameter list.
                    pay(
                        realAmount,
                        gameProductId,
                        productName,
                        productDesc,
                        expend,
                        realOrderId,
                        currency,
                        foreignSerialNo,
                        encodedOid,
                        goodsPlat,
                        bizMeta,
                        object : IAccountModule.IPayCallback {
                            override fun onSuccess(message: String, orderID: String?, extra: Map<String, Any?>) {
                                // Each entry of the channel's extra map becomes one key-value pair
                                // of the success result.
                                callback.callbackSuccess(
                                    "mdkos pay success: $orderID",
                                    *(extra.entries.map { it.key to it.value }.toTypedArray())
                                )
                            }

                            override fun onFailure(errCode: Int, errExcption: Exception) {
                                // 这里将错误码做统一处理，根据情况分配错误文案
                                val errMsg = if (errExcption is ErrMsgException) {
                                    // The display text comes from ErrMsgException's errMsg when
                                    // the exception is one; other exceptions get the generic
                                    // network_json_error string.
                                    errExcption.errMsg
                                } else {
                                    OSTools.getString("network_json_error")
                                }

                                // Code 141 keeps its own code: it raises a goods-platform
                                // create-order alarm with the exception message, or a fixed
                                // fallback, and passes that message to the game. Every other
                                // channel code becomes -107, with the exception message embedded.
                                if (errCode == 141) {
                                    val excptionMsg = errExcption.message ?: "pay failed cause goods platform response error"

                                    H5LogProxy.alarm(KibanaAlarmCode.CODE_GOODS_PLAT_CREATE_ORDER_FAILED.code,excptionMsg, HashMap())
                                    callback.callbackErrMsg(errCode, excptionMsg, errMsg)
                                } else {
                                    callback.callbackErrMsg(
                                            -107,
                                            "mdkos pay failed cause: ${errExcption.message}.",
                                            errMsg
                                    )
                                }
                            }

                            // Cancel and unknown outcomes both become -108 with the same "mdkos
                            // pay cancel" prefix, so the game cannot tell them apart by code.
                            override fun onCancel(message: String?) {
                                callback.callback(-108, "mdkos pay cancel: $message")
                            }

                            override fun onUnknown(message: String?) {
                                callback.callback(-108, "mdkos pay cancel: $message")
                            }
                        }
                    )
                }

                // An order-creation failure passes its own code through, and the channel's pay
                // step is never reached.
                override fun onFailure(code: Int, message: String) {
                    callback.callback(code, "mdk pay onFailure: $message")
                }
            }
        )

    }

    fun exitForInvoke(callback: IInvokeCallback) {
        // Exit only asks for confirmation. Both buttons just report back through codes, and the
        // actual exit is left to the game.
        CommonUIManager.showDefaultConfirm(
            PlatformTools.getString("combo_platform_ensure_exit"),
            PlatformTools.getString("combo_platform_cancel"),
            PlatformTools.getString("combo_platform_ensure"),
            object : CommonUIManager.IConfirmAction {
                override fun onCancel() {
                    callback.callback(EXIT_CALL_BACK_CANCEL_CODE, "exit_callback_cancel")
                }

                override fun onConfirm() {
                    callback.callback(EXIT_CALL_BACK_SUCCESS_CODE, "exit_callback_success")
                }
            })
    }

    @Deprecated("use GET_PRODUCT_LIST")
    fun getPriceTierForInvoke(params: String?, callback: IInvokeCallback) {
        ComboLoginManager.fetchPriceTier(params, object : ComboLoginManager.IFetchPriceTierCallback {
            // On success the channel's code goes along as an extra "code" value; on failure it
            // becomes the result code.
            override fun onSuccess(message: String?, code: Int) {
                callback.callbackSuccess(message, "code", code)
            }

            override fun onFailure(message: String?, code: Int) {
                callback.callback(code, message)
            }
        })
    }

    fun getProductListForInvoke(currency: String?, data: String?, callback: IInvokeCallback) {
        getProductList(currency, data, object : IOSChannelModule.IProductListCallback {
            override fun onSuccess(retData: List<Map<String, Any?>>) {
                callback.callbackSuccess("success", "data", retData)
            }

            override fun onFailure(desc: String) {
                // The product-list failure carries only a description, so the game always receives
                // -1 here.
                callback.callback(-1, desc)
            }
        })
    }

    fun getGoodsListForInvoke(params: String?, callback: IInvokeCallback) {
        getProductListFromGoodsPlat(params, object : IOSChannelModule.IGoodsListCallback {
            override fun onSuccess(successType: Int, retData: List<com.dalvivex.sdk.platform.entity.GoodsPlatProductEntity>) {
                // Goods results go as pairs, with the channel's successType under "type" beside
                // the list under "data"; failures keep the channel's code.
                callback.callbackSuccess("success", "type" to successType, "data" to retData)
            }

            override fun onFailure(code: Int, msg: String) {
                callback.callback(code, msg)
            }
        })
    }

    fun setProductsForInvoke(data: String?, callback: IInvokeCallback) {
        // setProducts reuses the product-list callback type, so its results map exactly as in
        // getProductListForInvoke.
        setProducts(data, object : IOSChannelModule.IProductListCallback {
            override fun onSuccess(retData: List<Map<String, Any?>>) {
                callback.callbackSuccess("success", "data", retData)
            }

            override fun onFailure(desc: String) {
                callback.callback(-1, desc)
            }
        })
    }

    fun showPromotionalMessageForInvoke(callback: IInvokeCallback) {
        showPromotionalMessage(object : IOSChannelModule.IPromotionalMessageCallback {
            override fun onSuccess(code: Int, message: String) {
                callback.callbackSuccess(message)
            }

            override fun onFailure(message: String) {
                // Promotional-message success drops the channel's code, and failure is reported
                // with code 0.
                callback.callback(0, message)

            }

        })
    }

    override fun hasForum(): Boolean {
        return channelModule.hasForum()
    }

    override fun openForum() {
        channelModule.openForum()
    }

    override fun hasUserCenter(): Boolean {
        // This one is not delegated: the answer comes from the enableUserCenter value in SDKData's
        // init data.
        return SDKData.getInstance().initData.enableUserCenter
    }

    override fun getAccountName(): String {
        return channelModule.getAccountName()
    }

    override fun getAsteriskAccountName(): String {
        return channelModule.getAsteriskAccountName()
    }

    override fun hasCustomerService(): Boolean {
        return channelModule.hasCustomerService()
    }

    override fun openCustomerService() {
        channelModule.openCustomerService()
    }

    override fun hasScanLogin(): Boolean {
        return channelModule.hasScanLogin()
    }

    override fun openScanCode(params: String) {
        channelModule.openScanCode(params)
    }

    override fun isAccountBindMobile(): Boolean {
        return channelModule.isAccountBindMobile()
    }

    override fun isAccountRealName(): Boolean {
        return channelModule.isAccountRealName()
    }

    override fun getBindState(): String {
        return channelModule.getBindState()
    }

    fun openUserCenterForInvoke(callback: IInvokeCallback) {
        openUserCenter(object : IAccountModule.IUserCenterCallback {
            // Each user-center action maps to a fixed code: 1 to 4 for close, switch role, login
            // and logout, 8 and 9 for real-name and mobile binding, and 16 to 20 for the rest. The
            // values 5 to 7 and 10 to 15 are not produced here.
            override fun onClose() {
                // These codes are hexadecimal, so 0x0010 is 16, 0x0011 is 17, 0x0012 is 18,
                // 0x0013 is 19 and 0x0014 is 20.
                callback.callback(0x0001, "user_close")
            }

            override fun onSwitchRole() {
                callback.callback(0x0002, "user_swtichrole")
            }

            override fun onLogin() {
                callback.callback(0x0003, "user_login")
            }

            override fun onLogout() {
                callback.callback(0x0004, "user_logout")
            }

            override fun onBindRealName() {
                callback.callback(0x0008, "user_bind_realname")
            }

            override fun onBindMobile() {
                callback.callback(0x0009, "user_bind_mobile")
            }

            override fun onBindEmail() {
                callback.callback(0x0010, "user_bind_email")
            }

            override fun onPersonalInfo() {
                callback.callback(0x0011, "user_bind_personal_info")
            }

            override fun onSetting() {
                callback.callback(0x0012, "user_bind_setting")
            }

            override fun onCustomerService() {
                callback.callback(0x0013, "user_bind_custom_service")
            }

            override fun onModifyPwd() {
                callback.callback(0x0014, "user_bind_modify_pwd")
            }
        })
    }

    /**
     * Handled entirely by CrossTokenLoginHandler; no state of this object takes part.
     */
    fun openUrlWithLoginStatus(url: String, actionType: String) {
        CrossTokenLoginHandler.openUrlWithLoginStatus(url, actionType)
    }

    override fun openUserCenter(callback: IAccountModule.IUserCenterCallback) {
        channelModule.openUserCenter(callback)
    }

    override fun closeUserCenter() {
        channelModule.closeUserCenter()
    }

    fun bindMobileForInvoke(callback: IInvokeCallback) {
        bindMobile(object : IAccountModule.IResultCallback {
            override fun onResult(code: Int, message: String?) {
                callback.callback(code, message)
            }
        })
    }

    fun bindEmailForInvoke(callback: IInvokeCallback) {
        bindEmail(object : IAccountModule.IResultCallback {
            override fun onResult(code: Int, message: String?) {
                callback.callback(code, message)
            }
        })
    }

    fun bindRealNameForInvoke(callback: IInvokeCallback) {
        bindRealName(object : IAccountModule.IResultCallback {
            override fun onResult(code: Int, message: String?) {
                callback.callback(code, message)
            }
        })
    }

    fun verifyEmailForInvoke(callback: IInvokeCallback) {
        verifyEmail(object : IAccountModule.IResultCallback {
            override fun onResult(code: Int, message: String?) {
                callback.callback(code, message)
            }
        })

    }

    override fun gameReconnection() {
        channelModule.gameReconnection()
    }

    /**
     * This override puts a confirmation dialog in front of the channel's logout, so every caller
     * of logout, logoutForInvoke included, gets the dialog. The channel is reached only on
     * confirm, and the callback may be null.
     */
    override fun logout(callback: IAccountModule.ILogoutCallback?) {
        CommonUIManager.showDefaultConfirm(
            PlatformTools.getString("combo_account_ensure_logout"),
            PlatformTools.getString("combo_platform_cancel"),
            PlatformTools.getString("combo_platform_ensure"),
            object : CommonUIManager.IConfirmAction {
                override fun onCancel() {
                }

                override fun onConfirm() {
                    channelModule.logout(callback)
                }
            })
    }

    /**
     * No dialog here: the channel is called directly.
     */
    override fun logoutWithoutConfirm(callback: IAccountModule.ILogoutCallback) {
        channelModule.logoutWithoutConfirm(callback)
    }

    /**
     * Anti-indulgence is initialised and tied to combo logout before the channel itself
     * initialises, so any combo logout reported from then on stops the manager.
     */
    override fun init(context: Application) {
        AntiIndulgenceManagerV2.getInstance().init()
        ComboLoginManager.setComboLogoutCallback(object : ComboLoginManager.IComboLogoutCallback {
            override fun onLogout() {
                AntiIndulgenceManagerV2.getInstance().stop()
            }
        })
        channelModule.init(context)
    }

    override fun setEnvironment(env: Int) {
        // The login manager reloads its config before the channel switches environment; after it,
        // LinkInnerOpenManager gets the environment before its init runs.
        ComboLoginManager.loadConfigWhenSetEnvironment()
        channelModule.setEnvironment(env)
        // Telemetry reads its upload URLs from the config the channel has just switched to.
        SDKInfo.updateWithEnv(env)
        LinkInnerOpenManager.setEnv()
        LinkInnerOpenManager.init()
        // The telemetry environment is set only when ComboApplication has a context; with none,
        // this step is skipped silently.
        ComboApplication.getContext()?.let { TelemetryReportWorker.setEnv(it, env) }
    }

    /**
     * The role and server getters read SDKData's game data instead of asking the channel;
     * setServerIdForInvoke writes the serverId read here.
     */
    override fun getRoleId(): String {
        return SDKData.getInstance().gameData.roleId
    }

    override fun getServerId(): String {
        return SDKData.getInstance().gameData.serverId
    }

    override fun getRoleLevel(): String {
        return SDKData.getInstance().gameData.roleLevel
    }

    override fun exitType(): IChannelModule.ExitType {
        return channelModule.exitType()
    }

    override fun logoutType(): IChannelModule.LogoutType {
        return channelModule.logoutType()

    }

    /**
     * Both game-init hooks have empty bodies here.
     */
    override fun onGameInitSuccess() {
    }

    override fun onGameInitStart() {
    }

    /**
     * Shared by the success paths of enterGameForInvoke and willEnterGameForInvoke: it stores role
     * info for the tracer, starts anti-indulgence, then tells the login manager.
     */
    internal fun enterGameSuccess(params: String?) {
        FrameworkTracker.log(FrameworkTracker.GAME_ENTER_GAME_SUCCESS)
        SDKInternalTracer.setGameRoleInfo(params)
        AntiIndulgenceManagerV2.getInstance().start()
        ComboLoginManager.enterGameSuccess(params)
    }

    /**
     * From here on, members forward one-to-one to channelModule. Because they are written out,
     * they no longer come from the class delegation, so changing one here changes behaviour for
     * every caller of this object.
     */
    override fun bindEmail(callback: IAccountModule.IResultCallback) = channelModule.bindEmail(callback)

    override fun bindMobile(callback: IAccountModule.IResultCallback) = channelModule.bindMobile(callback)

    override fun bindRealName(callback: IAccountModule.IResultCallback) = channelModule.bindRealName(callback)

    override fun canAutoLogin() = channelModule.canAutoLogin()

    override fun cloudGameLogin(callback: IAccountModule.ILoginCallback) =
        channelModule.cloudGameLogin(callback)

    override fun createRole() = channelModule.createRole()

    override fun exitGame(callback: IAccountModule.IExitCallback) =
        channelModule.exitGame(callback)

    override fun extensionCreateOrderParams() = channelModule.extensionCreateOrderParams()

    override fun getAccountId() = channelModule.getAccountId()

    override fun getAccountType() = channelModule.getAccountType()

    override fun getLoginData() = channelModule.getLoginData()

    override fun getPassportAppId() = channelModule.getPassportAppId()

    override fun guestBindPhone(callback: IAccountModule.IGuestBindCallback) =
        channelModule.guestBindPhone(callback)

    override fun invalidLoginState() = channelModule.invalidLoginState()

    override fun isRunningCloud() = channelModule.isRunningCloud()

    override fun levelUp() = channelModule.levelUp()

    /**
     * Called by loginForInvoke, which adds the lifecycle id and tracking; this method adds nothing
     * itself.
     */
    override fun login(callback: IAccountModule.ILoginCallback) = channelModule.login(callback)

    override fun needGuardian() = channelModule.needGuardian()

    override fun needRealName() = channelModule.needRealName()

    override fun onGameEnter(userId: String, region: String) = channelModule.onGameEnter(userId, region)

    override fun onGameExit() = channelModule.onGameExit()

    override fun onGameReconnection() = channelModule.onGameReconnection()

    override fun openPersonalInfo() = channelModule.openPersonalInfo()

    /**
     * pay's parameter list puts currency after orderId and takes foreignSerial and encodeOrder,
     * which payForInvoke supplies from the order-creation result.
     */
    override fun pay(amount: Int?, gameProductId: String?, productName: String?,
                     productDesc: String?, expend: String?, orderId: String?, currency: String?,
                     foreignSerial: String?, encodeOrder: String?, goodsPlat: String?, bizMeta: String?,
                     callback: IAccountModule.IPayCallback) = channelModule.pay(
            amount, gameProductId, productName, productDesc, expend, orderId, currency,
            foreignSerial, encodeOrder, goodsPlat, bizMeta, callback
    )

    override fun registerAutoLoginLoadingListener(listener: IAccountModule.IAutoLoginLoadingListener) =
        channelModule.registerAutoLoginLoadingListener(listener)

    override fun registerLoginStageListener(listener: IAccountModule.ILoginStageListener) =
        channelModule.registerLoginStageListener(listener)

    override fun registerNotifyCallback(callback: IAccountModule.IMiHoYoSDKNotifyCallback) =
        channelModule.registerNotifyCallback(callback)

    /**
     * safeInit reaches the channel directly, without the abnormal check and result translation
     * that realInitForInvoke adds around realInit.
     */
    override fun safeInit(callback: IAccountModule.IAccountModuleInitCallback) =
        channelModule.safeInit(callback)

    override fun setAccount(uid: String?, token: String?, account: String?) =
        channelModule.setAccount(uid, token, account)

    override fun setLanguage(lang: String) = channelModule.setLanguage(lang)

    override fun setProducts(data: String?, callback: IOSChannelModule.IProductListCallback) =
        channelModule.setProducts(data, callback)

    override fun getProductList(currency: String?, data: String?,
                                callback: IOSChannelModule.IProductListCallback) =
            channelModule.getProductList(currency, data, callback)

    override fun getProductListFromGoodsPlat(data: String?, callback: IOSChannelModule.IGoodsListCallback) =
            channelModule.getProductListFromGoodsPlat(data, callback)

    override fun showPromotionalMessage(callback: IOSChannelModule.IPromotionalMessageCallback) =
        channelModule.showPromotionalMessage(callback)

    override fun switchRole(callback: IAccountModule.ISwitchRoleCallback) =
        channelModule.switchRole(callback)

    override fun verifyEmail(callback: IAccountModule.IResultCallback) =
        channelModule.verifyEmail(callback)

}
