/*
 * Runs the shared logic behind the login screens: third-party sign-in, guest sign-in and the
 * age-gate steps that can interrupt a login. For types 4, 5 and 6 it subscribes to the matching
 * agent's token stream, sends the token to model.thirdPartyLoginV2, and then either finishes
 * through LoginManager.afterLogin or parks the account in SdkConfig.tempAccountEntity until an
 * age-gate ticket is resolved. The ticket status decides what follows: a date picker, a web page,
 * finishing the login from the parked account, or a fallback login screen. Registration as an
 * activity observer in init feeds update(), and onDestroy removes it. Every subscription goes into
 * compositeSubscription, and failure or completion paths set clickable back to true.
 */
package com.dalvivex.sdk.platform.module.login

import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.torvinor.module.platform.http.SimpleSubscriber
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.dialog.OneButtonDialog
import com.landaren.combo.dialog.TwoButtonCustomDialog
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.plugin.ui.BridgeProxyUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.views.OneButtonDialogView
import com.landaren.combo.views.TwoButtonCustomDialogLayout
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.common.http.OverSeaProgressSubscriber
import com.dalvivex.sdk.platform.common.mvp.BaseInterfacePresenter
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.dalvivex.sdk.platform.coordinator.AlertComboUIEvent
import com.dalvivex.sdk.platform.coordinator.CoordinatorUtils
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.AgeTicketEntity
import com.dalvivex.sdk.platform.entity.GuestLoginEntity
import com.dalvivex.sdk.platform.entity.ThirdPartyLoginEntity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.dalvivex.sdk.platform.module.login.agent.FacebookLoginAgent
import com.dalvivex.sdk.platform.module.login.agent.GoogleLoginAgent
import com.dalvivex.sdk.platform.module.login.agent.LoginAgent
import com.dalvivex.sdk.platform.module.login.agent.TwitterLoginAgent
import com.dalvivex.sdk.platform.module.login.passport.AuthLoginManager
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import java.util.Observable
import java.util.Observer
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * 所有登录页面的通用presenter
 */
open class FlexibleLoginPresenter<Self : FlexibleLoginPresenter<Self, V>, V : FlexibleLoginModel> constructor(val interfaceId: String, val model: V) : BaseInterfacePresenter<V>(model), Observer {

    //页面状态，用于控制多次点击，true为可点(初始化是可点的)
    var clickable = true
    //各种三方登录的Agent
    private var googleLoginAgent: LoginAgent? = null
    private var facebookLoginAgent: LoginAgent? = null
    private var twitterLoginAgent: LoginAgent? = null

    //第三方登录的订阅
    private var pendingThirdPartyLoginSubscription: Subscription? = null

    //年龄限制的提示框
    var ageGateDialog: TwoButtonCustomDialog? = null

    //初始化
    init {
        // Registers this presenter so update() receives ON_ACTIVITY_RESULT and ON_RESUME.
        // onDestroy unregisters it, so the two calls must stay paired.
        clickable = true
        LifecycleManager.registerActivityObserver(this)
    }

    /**
     * 初始化代理
     * @param platforms
     */
    fun initOtherLoginAgent(platforms: List<String?>?) {
        // A null list leaves any agents from an earlier call untouched. Codes other than "gl",
        // "fb" and "tw" are ignored, and repeated codes just fetch the same getInstance again.
        if (platforms != null) {
            for (it in platforms) {
                when {
                    TextUtils.equals("gl", it) -> {
                        googleLoginAgent = GoogleLoginAgent.getInstance(ComboApplication.getContext())
                    }
                    TextUtils.equals("fb", it) -> {
                        facebookLoginAgent = FacebookLoginAgent.getInstance()
                    }
                    TextUtils.equals("tw", it) -> {
                        twitterLoginAgent = TwitterLoginAgent.getInstance()
                    }
                }
            }
        }

        // create() runs on every non-null agent, including ones kept from an earlier call, so
        // calling this twice calls create() twice.
        if (googleLoginAgent != null) {
            googleLoginAgent!!.create()
        }
        if (facebookLoginAgent != null) {
            facebookLoginAgent!!.create()
        }
        if (twitterLoginAgent != null) {
            twitterLoginAgent!!.create()
        }
    }

    /**
     * onActivityResult回调
     *
     * @param requestCode 融合requestCode
     * @param resultCode resultCode
     * @param data  data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every initialised agent sees every result and must filter by requestCode itself. Agents
        // that were never set are skipped by the safe call.
        googleLoginAgent?.onActivityResult(requestCode, resultCode, data)
        facebookLoginAgent?.onActivityResult(requestCode, resultCode, data)
        twitterLoginAgent?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 自动登录
     *
     * @param accountEntity  缓存数据
     */
    fun loginWithCache(accountEntity: AccountEntity) {
        var loginAgent: LoginAgent? = null
        val type = accountEntity.type
        // Types 4, 5 and 6 pick the agent field set by initOtherLoginAgent. Any other type leaves
        // loginAgent null, so registerLoginSub does nothing and loginWithCache is skipped.
        when (type) {
            4 -> {
                loginAgent = googleLoginAgent
            }
            5 -> {
                loginAgent = facebookLoginAgent
            }
            6 -> {
                loginAgent = twitterLoginAgent
            }
        }

        // Subscribes before the agent starts, so a token the agent emits during loginWithCache is
        // caught by the auto-login subscriber.
        registerLoginSub(type, true, accountEntity)
        loginAgent?.loginWithCache(accountEntity)
    }

    /**
     * 处理第三方登录
     *
     * @param loginType
     */
    fun handleOnClick(loginType: Int) {
        var loginAgent: LoginAgent? = null
        var actualLoginType = loginType
        // Type 20 hands off to AuthLoginManager and returns before tracking. Unknown types become
        // -1000 and still get tracked, but with no agent nothing else happens.
        when (actualLoginType) {
            4 -> {
                loginAgent = googleLoginAgent
            }
            5 -> {
                loginAgent = FacebookLoginAgent.getInstance()
            }
            6 -> {
                loginAgent = TwitterLoginAgent.getInstance()
            }
            20 -> {
                AuthLoginManager.openHoYoLab(interfaceId)
                return
            }
            else -> {
                actualLoginType = -1000
            }
        }
        // Tracking uses the original loginType, not actualLoginType. For example, type 7 is
        // tracked as 7 even though actualLoginType is now -1000.
        MDKOSTracker.trackLogin(LoginTrackerHelper.getTrackerType(loginType, false), 10)
        if (loginAgent != null) {
            // logout() clears the agent's previous session first. registerLoginSub then looks up
            // the agent field for this type, so types 5 and 6 only get a subscriber if
            // initOtherLoginAgent set that field.
            loginAgent!!.logout()
            registerLoginSub(actualLoginType, false)
            // Falls back to the AccountLoginActivity class name when there is no current activity
            // model or it is null.
            val className = CoordinatorUtils.getCurrentActivityModel()?.javaClass?.name ?: "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
            loginAgent!!.launchLogin(ComboApplication.getCurrentActivity(), className)
        }
    }

    /**
     * 注册第三方登录
     *
     * @param type Login Type
     */
    fun registerLoginSub(type: Int, autoLogin: Boolean, account: AccountEntity? = null) {
        var loginAgent: LoginAgent? = null
        when (type) {
            4 -> {
                loginAgent = googleLoginAgent
            }
            5 -> {
                loginAgent = facebookLoginAgent
            }
            6 -> {
                loginAgent = twitterLoginAgent
            }
        }
        // Only one token stream is followed at a time. The previous pending subscription is
        // cancelled before a new one is stored and added to compositeSubscription.
        if (loginAgent != null) {
            if (pendingThirdPartyLoginSubscription != null) {
                pendingThirdPartyLoginSubscription!!.unsubscribe()
            }
            var thirdPartySubscriber: Subscriber<String>? = null
            if (!autoLogin) {
                // For manual login, TwitterLoginAgent.isTwitterOAuthV2() chooses the subscriber
                // class for every login type. If true, a plain SimpleSubscriber is used; otherwise
                // an OverSeaProgressSubscriber shows the "login_request" notice. Both error paths
                // interrupt, show a toast and make the page clickable again.
                thirdPartySubscriber = if (TwitterLoginAgent.isTwitterOAuthV2()) object : SimpleSubscriber<String>() {
                    override fun call(token: String) {
                        thirdPartyLogin(type, token, autoLogin, account)
                    }

                    override fun handleOnError(t: Throwable) {
                        interruptOnError(true)
                        ReplaceableUIManager.showToast(OSTools.getString("login_failed"))
                        clickable = true
                    }
                } else object : OverSeaProgressSubscriber<String>() {
                    override fun call(token: String) {
                        thirdPartyLogin(type, token, autoLogin, account)
                    }

                    override fun handleOnError(t: Throwable) {
                        interruptOnError(true)
                        ReplaceableUIManager.showToast(OSTools.getString("login_failed"))
                        clickable = true
                    }

                    //请求数据提示语
                    override fun getNoticeText(): String {
                        return OSTools.getString("login_request")
                    }
                }
            } else {
                //执行自动登录
                thirdPartySubscriber = object : SimpleSubscriber<String>() {

                    override fun call(token: String) {
                        thirdPartyLogin(type, token, autoLogin, account)
                    }

                    //自动登录的错误
                    override fun handleOnError(t: Throwable) {
                        // A failed auto-login drops the cached login state, closes this interface
                        // and opens the account login screen. The tracking call runs only when
                        // that screen's event is a BridgeProxyUIEvent.
                        PassportOSHelper.clearLoginStatus()
                        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                        if (ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin") is BridgeProxyUIEvent) {
                            MDKOSTracker.trackLogin(1, 1)
                        }
                        clickable = true
                    }
                }
            }
            // The token is delivered on the main thread because the callbacks show toasts and open
            // or close UI.
            pendingThirdPartyLoginSubscription =
                    loginAgent!!.token().observeOn(AndroidSchedulers.mainThread()).subscribe(thirdPartySubscriber)
            compositeSubscription.add(pendingThirdPartyLoginSubscription!!)
        }
    }

    /**
     * 第三方登录
     *
     * @param type 登录类型
     * @param token 登录token
     */
    open fun thirdPartyLogin(type: Int, token: String, autoLogin: Boolean, account: AccountEntity? = null) {
        // Only types 4, 5 and 6 get a platform code. Any other type passes null to
        // model.thirdPartyLoginV2.
        var thirdPartyType: String? = null
        when (type) {
            4 -> {
                thirdPartyType = "gl"
            }
            5 -> {
                thirdPartyType = "fb"
            }
            6 -> {
                thirdPartyType = "tw"
            }
        }

        // The same trackerType value is used for both tracker arguments of trackAutoLogin and for
        // the subscriber.
        val trackerType = LoginTrackerHelper.getTrackerType(type, autoLogin)
        if (autoLogin) {
            MDKOSTracker.trackAutoLogin(trackerType, trackerType, 2)
        } else {
            MDKOSTracker.trackLogin(trackerType, 2)
        }

        // Picks the manual or the auto-login subscriber class. Both get this presenter, the cached
        // account (null for manual login), the type, the tracker type and the token.
        val subscriber = if (!autoLogin) ThirdPartyLoginSubscriber(
                this,
                account,
                type,
                trackerType,
                token
        ) else ThirdPartyAutoLoginSubscriber(
                this,
                account,
                type,
                trackerType,
                token
        )

        val subscription = model.thirdPartyLoginV2(thirdPartyType, token).subscribe(subscriber)
        compositeSubscription.add(subscription)
    }

    /**
     * 第三方登录-确认之后的操作
     */
    internal fun onThirdPartyLoginContinue(
            type: Int,
            trackType: Int,
            token: String,
            baseResponse: BaseResponse<ThirdPartyLoginEntity>,
            ageEntity: AgeEntity?
    ) {
        // The !! throws if the response has no data. The account is rebuilt locally, with its uid
        // used as the login account and the passed type stored on it.
        val account = baseResponse.data!!.account
        val loginAccountEntity = account.toAccount()
        loginAccountEntity.setLoginAccount(loginAccountEntity.uid)
        loginAccountEntity.setType(type)
        loginAccountEntity.setThirdPartyLoginTimestamp(System.currentTimeMillis())
        // Only type 6 keeps the raw token on the account entity. The other types store just the
        // timestamp.
        if (type == 6) {
            loginAccountEntity.setThirdPartyToken(token)
        }

        //Track
        SdkConfig.getInstance().accountId = loginAccountEntity.uid
        SdkConfig.getInstance().accountType = loginAccountEntity.type.toString()
        MDKOSTracker.trackLogin(trackType, 3)
        // Finishes manual login directly. The fourth argument is false here and true only on the
        // ticket status-2 path. The last argument is null, unlike the auto-login call.
        LoginManager.getInstance().afterLogin(
                baseResponse.data!!.reactivateRequired,
                baseResponse.data!!.deviceGrantRequired,
                baseResponse.data!!.vnRealNameRequired,
                false,
                loginAccountEntity,
                ageEntity,
                interfaceId,
                null
        )
    }

    /**
     * 第三方登录-需要先弹出年龄限制的弹窗
     */
    internal fun onThirdPartyLoginBeforeAgeGate(
            type: Int,
            trackType: Int,
            token: String,
            baseResponse: BaseResponse<ThirdPartyLoginEntity>
    ) {
        // Builds the account the same way as onThirdPartyLoginContinue but does not call
        // afterLogin. The entity is parked in tempAccountEntity until a ticket with status 2
        // finishes the login.
        val account = baseResponse.data!!.account
        val loginAccountEntity = account.toAccount()
        loginAccountEntity.setLoginAccount(loginAccountEntity.uid)
        loginAccountEntity.setType(type)
        loginAccountEntity.setThirdPartyLoginTimestamp(System.currentTimeMillis())
        if (type == 6) {
            loginAccountEntity.setThirdPartyToken(token)
        }
        SdkConfig.getInstance().accountId = loginAccountEntity.uid
        SdkConfig.getInstance().accountType = loginAccountEntity.type.toString()
        MDKOSTracker.trackLogin(trackType, 3)

        // 沿用本地已有账号的id
        val e = PassportOSHelper.getFirstAccountByAid(loginAccountEntity.uid)
        if (e != null) {
            loginAccountEntity.setId(e.id)
        }

        SdkConfig.getInstance().tempAccountEntity = loginAccountEntity
    }

    /**
     * 执行第三方自动登录
     *
     * @param type 登录类型
     * @param token 登录token
     */
    internal fun onThirdPartyAutoLoginContinue(
            type: Int,
            trackType: Int,
            token: String,
            baseResponse: BaseResponse<ThirdPartyLoginEntity>,
            ageEntity: AgeEntity?
    ) {
        val account = baseResponse.data!!.account
        val loginAccountEntity = account.toAccount()
        // Here SdkConfig is filled before setType. So accountType is the type that toAccount
        // produced, not the passed type, whereas the manual paths store the passed type.
        SdkConfig.getInstance().accountId = loginAccountEntity.uid
        SdkConfig.getInstance().accountType = loginAccountEntity.type.toString()
        MDKOSTracker.trackAutoLogin(trackType, trackType, 3)
        loginAccountEntity.setLoginAccount(loginAccountEntity.uid)
        loginAccountEntity.setType(type)
        loginAccountEntity.setThirdPartyLoginTimestamp(System.currentTimeMillis())
        if (type == 6) {
            loginAccountEntity.setThirdPartyToken(token)
        }
        // Auto-login passes the AccountLoginActivity class name as the final argument where manual
        // login passes null.
        LoginManager.getInstance().afterLogin(
                baseResponse.data!!.reactivateRequired,
                baseResponse.data!!.deviceGrantRequired,
                baseResponse.data!!.vnRealNameRequired,
                false,
                loginAccountEntity,
                ageEntity,
                interfaceId,
                "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
        )
    }

    /**
     * 第三方自动登录-需要先弹出年龄限制的弹窗
     */
    internal fun onThirdPartyAutoLoginBeforeAgeGate(
            type: Int,
            trackType: Int,
            token: String,
            baseResponse: BaseResponse<ThirdPartyLoginEntity>,
            acc: AccountEntity?
    ) {
        val account = baseResponse.data!!.account
        val loginAccountEntity = account.toAccount()

        // As in onThirdPartyAutoLoginContinue, SdkConfig is filled before setType is applied to
        // the entity.
        SdkConfig.getInstance().accountId = loginAccountEntity.uid
        SdkConfig.getInstance().accountType = loginAccountEntity.type.toString()
        MDKOSTracker.trackAutoLogin(trackType, trackType, 3)

        loginAccountEntity.setLoginAccount(loginAccountEntity.uid)
        loginAccountEntity.setType(type)
        loginAccountEntity.setThirdPartyLoginTimestamp(System.currentTimeMillis())
        if (type == 6) {
            loginAccountEntity.setThirdPartyToken(token)
        }

        // 沿用缓存账号的id
        if (acc != null) {
            loginAccountEntity.setId(acc.id)
        }
        SdkConfig.getInstance().tempAccountEntity = loginAccountEntity
    }

    /**
     * 游客登录
     */
    fun guestLogin() {
        // The client type and device id are signed together with the g_version extra by
        // completeSign, and the resulting body is what the model sends.
        val params = HashMap<String, Any>()
        params["client"] = SDKInfo.getClientType()
        params["device"] = SdkConfig.getInstance().gameConfig.deviceId
        val body = HttpCompleteUtils.completeSign(params, mutableMapOf(Pair("g_version", SDKInfo.getCallerInfo().gameVersion)))
        val subscription = model.guestLogin(body)
                .subscribe(object : OverSeaProgressSubscriber<GuestLoginEntity>() {
                    override fun call(guestLoginEntity: GuestLoginEntity) {
                        // The guest account is saved before loginResult reports its uid, token and
                        // country, and only then is this interface closed.
                        val accountEntity = guestLoginEntity.obtainGuest()
                        saveGuestAccountEntity(accountEntity)
                        LoginManager.getInstance()
                            .loginResult(accountEntity.uid, accountEntity.token, true, accountEntity.country)
                        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                    }

                    override fun getNoticeText(): String {
                        return OSTools.getString("guest_login_request")
                    }

                    // Only guest-full or guest-disabled API errors are handled here: they show the
                    // guestFull alert and restore clickable. Other errors get no handling in this
                    // override.
                    override fun handleOnError(e: Throwable) {
                        if (e is APIException
                            && (e.isGuestFull() || e.isGuestDisable())
                        ) {
                            interruptOnError(true)
                            guestFull(e.message)
                            clickable = true
                        }
                    }

                    // Runs after a successful emission, so clickable returns to true once the
                    // guest flow ends.
                    override fun onCompleted() {
                        super.onCompleted()
                        clickable = true
                    }
                })
        compositeSubscription.add(subscription)
    }

    /**
     * 保存游客信息
     */
    open fun saveGuestAccountEntity(account: AccountEntity) {
        // The entity returned by saveOrUpdate, not the argument, becomes SdkConfig's current
        // account.
        val impl = AccountEntityDaoImpl()
        SdkConfig.getInstance().currentAccountEntity = impl.saveOrUpdate(account)
    }

    /**
     * 游客登录体验券用完了
     */
    fun guestFull(msg: String?) {
        // A null or empty server message is replaced with the localized "tips_exprience_full" text
        // before the alert is shown.
        var showMsg = msg
        if (TextUtils.isEmpty(showMsg)) {
            showMsg = OSTools.getString("tips_exprience_full")
        }
        val ok = OSTools.getString("tips_ok")
        AlertComboUIEvent.showAlertUI(showMsg.toString(), ok, true, GuestFullAlertAction())
    }

    override fun update(o: Observable?, arg: Any?) {
        // Compares by identity with the ActivityStatus constants. The result data may be null, in
        // which case nothing is forwarded.
        if (arg === ActivityStatus.ON_ACTIVITY_RESULT) {
            val data = (arg as ActivityStatus).activityResultData
            if (data != null) {
                this.onActivityResult(data.requestCode, data.resultCode, data.data)
            }
        } else if (arg === ActivityStatus.ON_RESUME) {
            ReplaceableUIManager.getInterfaceEvent("Common.LoadingToast").closeUI()
            // A pending intent is cleared before it is read, so each resume consumes it once. The
            // type-6 subscription is registered before notify(token), so the pushed token reaches
            // thirdPartyLogin.
            val twitterIntent = TwitterLoginAgent.getInstance().pendingIntent
            if (twitterIntent != null) {
                TwitterLoginAgent.getInstance().pendingIntent = null
                val bundle = twitterIntent.extras
                if (bundle != null && bundle.containsKey("twitter_token")) {
                    val token = twitterIntent.getStringExtra("twitter_token")
                    if (token != null) {
                        registerLoginSub(6, false)
                        TwitterLoginAgent.getInstance().notify(token)
                    }
                }
            }
        }
    }

    /**
     * Unregisters after the base cleanup, matching the registration in init.
     */
    override fun onDestroy() {
        super.onDestroy()
        LifecycleManager.unregisterActivityObserver(this)
    }

    /**
     * 拉取年龄验证的ticket
     *
     * @param payload
     */
    fun loadTicketAtThirdReg(payload: String) {
        // Same request as loadTicket. Only the subscriber differs, and it leads to
        // onLoadTicketAtThirdRegContinue.
        val subscription =
            model.ageLoadTicket(payload).subscribe(LoadTicketAtThirdRegSubscriber(this, payload))
        compositeSubscription.add(subscription)
    }

    /**
     * 拉取年龄验证的ticket
     *
     * @param payload
     */
    fun loadTicket(payload: String) {
        val subscription =
            model.ageLoadTicket(payload).subscribe(LoadTicketSubscriber(this, payload))
        compositeSubscription.add(subscription)
    }

    /**
     * 显示年龄验证弹窗
     */
    fun showAgeGateDialog(payload: String, time: String) {
        // isShowAgeGateDialog stays true until the left button is pressed, the dialog is cancelled
        // or a ticket result arrives. The right button leaves the dialog open while the ticket loads.
        LoginManager.getInstance().isShowAgeGateDialog = true
        // Kept in a field so the ticket handlers can dismiss it after a result arrives.
        ageGateDialog = TwoButtonCustomDialog(
            ComboApplication.getCurrentActivity(),
            object : TwoButtonCustomDialogLayout.OnClickListener {
                // Cancelling clears the shared flag and drops the dialog reference. Only an
                // AutoLoginNoticePresenter also closes the loading UI and reopens the account
                // list.
                override fun onLeftButtonClick() {
                    LoginManager.getInstance().isShowAgeGateDialog = false
                    if (ageGateDialog != null) {
                        ageGateDialog!!.dismiss()
                    }
                    ageGateDialog = null
                    MDKOSTracker.traceAgeGate(2, 4)
                    if (this@FlexibleLoginPresenter is AutoLoginNoticePresenter) {
                        ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
                        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                    }
                }

                // The dialog stays open here. It is dismissed when the LoadTicketSubscriber result
                // reaches onLoadTicketContinue.
                override fun onRightButtonClick() {
                    loadTicket(payload)
                    MDKOSTracker.traceAgeGate(2, 3)
                }
            }, OSTools.getString("account_age_verify_title"), AgeValidator.getValidationTips(time),
            OSTools.getString("combo_platform_cancel"), OSTools.getString("next")
        )
        // Touching outside does not close it, but back still cancels it. That path goes through
        // AgeGateCancelListener instead of onLeftButtonClick.
        ageGateDialog!!.setCanceledOnTouchOutside(false)
        ageGateDialog?.setCancelable(true)
        ageGateDialog?.setOnCancelListener(AgeGateCancelListener)
        ageGateDialog?.show()
        MDKOSTracker.traceAgeGate(2, 2)
    }

    /**
     * 年龄验证暂不可用的提示弹窗
     */
    fun showMaPendingDialog() {
        // Declared before it is built so both listeners can refer to it and dismiss it.
        var dialog: OneButtonDialog? = null
        dialog =
            OneButtonDialog(ComboApplication.getCurrentActivity(), object : OneButtonDialogView.OnClickListener {
                // The button and the title click run the same steps. The account-login screen is
                // chosen by whether any accounts of types 2 or 3 are stored.
                override fun onClick() {
                    dialog?.dismiss()
                    MDKOSTracker.traceAgeGateBan(0, 2)
                    if (this@FlexibleLoginPresenter is AutoLoginNoticePresenter) {
                        ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
                        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                        PassportOSHelper.clearLoginStatus()
                        if ( AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                        } else {
                            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                        }
                    }
                }

            }, object : OneButtonDialogView.OnTitleClickListener {
                override fun onClick(view: View?, clickCount: Int) {
                    dialog?.dismiss()
                    MDKOSTracker.traceAgeGateBan(0, 2)
                    if (this@FlexibleLoginPresenter is AutoLoginNoticePresenter) {
                        ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
                        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                        PassportOSHelper.clearLoginStatus()
                        if ( AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                        } else {
                            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                        }
                    }
                }
            }, "", Icon.getIconPath("sdk/img/nav_close_default.png"),
                    OSTools.getString("account_age_gate_unavailable_description"),
                    OSTools.getString("account_age_gate_unavailable_confirm")
            )
        // Back and outside touches cannot close this dialog, so only the two listeners dismiss it.
        dialog?.show()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        MDKOSTracker.traceAgeGateBan(0, 1)
    }

    // 按ticket状态决定后续流程
    internal fun onLoadTicketContinue(payload: String, t: BaseResponse<AgeTicketEntity>) {
        // The !! throws on a response without data. The ticketId is stored in LoginTrackerHelper,
        // even when it is null, for the traces below.
        val entity = t.data
        LoginTrackerHelper.ageTicketId = entity!!.ticketId
        when (entity.status) {
            // For status 1 with a ticket, the date picker's return screen depends on stored
            // accounts. For example, a count of 2 selects SelectUiActivity and a count of 0
            // selects AccountLoginActivity.
            1 -> if (null != entity.ticketId) {
                MDKOSRouter.goToAgeGateDatePicker(
                    if (PassportOSHelper.getAccountListCountExcludeThirdParty() > 0L) "com.dalvivex.sdk.platform.module.login.SelectUiActivity" else "com.dalvivex.sdk.platform.module.login.AccountLoginActivity",
                    payload, entity.ticketId!!
                )
            } else {
                ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                if (AccountEntityDaoImpl().countByTypes(2, 3) > 0L) {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                } else {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                }
                MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
            }
            // Statuses 3, 4, 10 and 11 open the age-gate web page for the payload and report the
            // block to AgeGateLifecycleManager.
            3, 4, 11, 10 -> {
                openUrl(payload)
                AgeGateLifecycleManager.onAgeGateBlocked()
                MDKOSTracker.traceAgeGate(2, 12, LoginTrackerHelper.ageTicketId)
            }
            // Status 2 finishes the login with the account parked by a BeforeAgeGate handler. The
            // fourth argument is true here.
            2 -> {
                LoginManager.getInstance().afterLogin(false, false, false, true, SdkConfig.getInstance().tempAccountEntity, null, "Login.OverseaAccountLogin",
                        "com.dalvivex.sdk.platform.module.login.AccountLoginActivity")
                MDKOSTracker.traceAgeGate(2, 11, LoginTrackerHelper.ageTicketId)
            }
            else -> {
                // Any other status is treated like a missing ticket: an error toast, then the
                // account list or the login screen depending on whether accounts of types 2 or 3
                // are stored.
                ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                if (AccountEntityDaoImpl().countByTypes(2, 3) > 0L) {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                } else {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                }
                MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
            }
        }
        // The dialog is dismissed and the flag cleared after every status, including the error
        // branches.
        if (ageGateDialog != null) {
            ageGateDialog!!.dismiss()
        }
        ageGateDialog = null
        LoginManager.getInstance().isShowAgeGateDialog = false
    }

    // 第三方注册时按ticket状态决定后续流程
    internal fun onLoadTicketAtThirdRegContinue(payload: String, t: BaseResponse<AgeTicketEntity>) {
        // Differs from onLoadTicketContinue in two ways: the date picker gets an extra true
        // argument, and the error branches always show the account login screen without checking
        // stored accounts.
        val entity = t.data
        LoginTrackerHelper.ageTicketId = entity!!.ticketId
        when (entity.status) {
            1 -> if (null != entity.ticketId) {
                MDKOSRouter.goToAgeGateDatePicker(
                    if (PassportOSHelper.getAccountListCountExcludeThirdParty() > 0L) "com.dalvivex.sdk.platform.module.login.SelectUiActivity" else "com.dalvivex.sdk.platform.module.login.AccountLoginActivity",
                    payload, entity.ticketId!!, true
                )
            } else {
                ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
            }
            3, 4, 11, 10 -> {
                openUrl(payload)
                AgeGateLifecycleManager.onAgeGateBlocked()
                MDKOSTracker.traceAgeGate(2, 12, LoginTrackerHelper.ageTicketId)
            }
            2 -> {
                LoginManager.getInstance().afterLogin(false, false, false, true, SdkConfig.getInstance().tempAccountEntity, null, "Login.OverseaAccountLogin",
                        "com.dalvivex.sdk.platform.module.login.AccountLoginActivity")

                MDKOSTracker.traceAgeGate(2, 11, LoginTrackerHelper.ageTicketId)
            }
            else -> {
                ReplaceableUIManager.showToast(OSTools.getString("network_json_error"), "negative")
                ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                MDKOSTracker.traceAgeGate(2, 13, LoginTrackerHelper.ageTicketId)
            }
        }
        // As in onLoadTicketContinue, the dialog and flag are cleared whatever the status was.
        if (ageGateDialog != null) {
            ageGateDialog!!.dismiss()
        }
        ageGateDialog = null
        LoginManager.getInstance().isShowAgeGateDialog = false
    }

    private fun openUrl(payload: String) {
        // The age-gate URL is built from the payload. It is opened with an empty second argument
        // to showWeb.
        LoginManager.getInstance().showWeb(MDKOverSeaDomain.getAgeGateUrl(payload), "")
    }
}
