/*
 * Decides whether to show the user agreement page, and for overseas logins the marketing agreement
 * too, and records how the user answered. Each entry point works the same way: it reads the cached
 * agreement state, either external or per-uid, opens the page through ProtocolManager or
 * OverseaProtocolManager, or calls onSkip, and then asks the server for a newer protocol version.
 * The V2 path races that server check against a configurable timeout on the main looper, and
 * whichever finishes first decides the outcome. onAccept and onRefuse then write needShow back
 * into the same cache, fire the callbacks registered in CallbackManager, and clear them.
 */
package com.torvinor.module.ua

import com.torvinor.module.ua.view.ProtocolLayout
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.ua.constants.UADomain
import com.torvinor.module.ua.data.MarketingAgreementEntity
import com.torvinor.module.ua.data.MarketingAgreementInfoEntity
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.module.ua.data.UserAgreementEntity
import com.torvinor.module.ua.data.UserAgreementInfoEntity
import com.torvinor.module.ua.data.source.UARepository
import com.torvinor.module.ua.data.source.remote.UAServerApi
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.utils.Utility
import com.landaRen.support.utils.GsonUtils
import com.landaRen.support.utils.MessageUtils
import com.landaren.combo.MHYCombo
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.EnvInfo
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IUAModule.IUACallback
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.tracer.ComboTracker
import com.landaren.combo.utils.JSONHelper
import org.json.JSONObject

/**
 * Holds no agreement state of its own apart from internalUaEnable. The cache lives in
 * UARepository, the environment in UAContext and pending callbacks in CallbackManager, so any
 * instance acts on that shared state.
 */
internal class UserAgreementHandler {

    /**
     * Gates the token flow: while false, showWithToken always skips, whatever the cache says. It
     * is written by setEnable.
     */
    var internalUaEnable: Boolean = false

    /**
     * Looked up from ServiceLocator on every access rather than stored, so every read and write
     * goes to whatever repository the locator currently provides.
     */
    private val uaRepository: UARepository
        get() = ServiceLocator.provideUaRepository()

    /**
     * Pushes one numeric environment to UADomain, ConfigCenter and UAContext, then sets the app id
     * for that environment under the default SDKInfo game biz. Input that fails the number check
     * is only logged, and none of these setters run.
     */
    fun setEnv(env: String?) {
        if (!Utility.numberValid(env)) {
            ComboLog.d(MessageUtils.makeMessage(
                "Setting environment from ua module failed", "Env($env) is not string of a number"
            ))
            return
        }
        val envInt = env!!.toInt()
        UADomain.setEnv(envInt, SDKInfo.gameBiz())
        ConfigCenter.setEnv(envInt, SDKInfo.gameBiz())
        UAContext.setEnv(envInt)
        // Resolves the app id with SDKInfo.gameBiz(). The params-based entry points later
        // overwrite it with the game_biz they were given.
        val envInfo = SDKInfo.envInfoByEnvAndGameBiz(env.toInt(), SDKInfo.gameBiz())
        UAContext.setAppId(envInfo.appId.toString())
    }

    fun setLanguage(language: String?) {
        if (language.isNullOrEmpty()) {
            ComboLog.d(MessageUtils.makeMessage(
                "Setting language from ua module failed", "Language is null or empty"
            ))
            return
        }
        UAContext.setLanguage(language)
    }

    /**
     * 拉起用户协议
     * @param callback 回调
     */
    fun showUserAgreement(callback: IUACallback) {
        // Skips the version-race logic of V2: it decides from the cache alone and then sends the
        // server check in the background.
        showExternalUserAgreement(callback)
    }

    /**
     * 拉起用户协议
     * @param params 参数 为 json 格式，参数为 env，language，game_biz
     *               env 表示环境
     *               language 表示语言
     *               game_biz 表示制定游戏
     * @param callback 回调
     */
    fun showUserAgreementWithParams(params: String?, callback: IUACallback) {
        // Any failure here, whether null params, bad JSON, a missing env or language key, an empty
        // value, or a non-numeric env such as "abc" failing at toInt, lands in the catch block.
        // That block reports onSkip and clears the registered callback.
        try {
            val jsonObject = JSONObject(requireNotNull(params))

            val env = jsonObject.getString("env")
            val language = jsonObject.getString("language")
            // optString is used, so game_biz may be absent, unlike env and language, which
            // getString requires.
            val gameBiz = jsonObject.optString("game_biz")

            require(!env.isNullOrEmpty())
            require(!language.isNullOrEmpty())
            setEnv(env)
            setLanguage(language)
            // Parsed again after setEnv because setEnv only logs bad input. Here a non-numeric env
            // has to throw so that the caller gets onSkip.
            val envInt = env.toInt()
            val envInfo: EnvInfo = SDKInfo.envInfoByEnvAndGameBiz(envInt, gameBiz)
            // Overwrites the app id that setEnv just stored, this time resolved with the caller's
            // game_biz instead of the default one.
            UAContext.setAppId(envInfo.appId.toString())
            showExternalUserAgreement(callback)
        } catch (e: Exception) {
            val message = MessageUtils.makeMessage(
                "Not show user agreement with parameters", "An error occurred", e
            )
            ComboLog.d(message, e)
            callback.onSkip(message)
            CallbackManager.clearCallback()
        }
    }

    /**
     * 拉起用户协议
     * @param params 参数 为 json 格式，参数为 env，language，game_biz
     *               env 表示环境
     *               language 表示语言
     *               game_biz 表示制定游戏
     * @param callback 回调
     */
    fun showUserAgreementWithParamsV2(params: String?, callback: IUACallback) {
        try {
            val jsonObject = JSONObject(requireNotNull(params))

            val env = jsonObject.getString("env")
            val language = jsonObject.getString("language")
            val gameBiz = jsonObject.optString("game_biz")

            require(!env.isNullOrEmpty())
            require(!language.isNullOrEmpty())
            setEnv(env)
            setLanguage(language)
            val envInt = env.toInt()
            val envInfo: EnvInfo = SDKInfo.envInfoByEnvAndGameBiz(envInt, gameBiz)
            UAContext.setAppId(envInfo.appId.toString())

            // When the V2 manager's flag check returns true, an H5 fallback event is logged and
            // the whole request is replayed through the V1 method. V1 parses params and applies
            // env and language again.
            if (ExternalUaV2Manager.checkAndSetFlag()) {
                H5LogProxy.recordEvent(mapOf(
                    "module" to "launch_protocol",
                    "event_name" to "launch_protocol_fallback",
                    "param" to params,
                ))
                showUserAgreementWithParams(params, callback)
                return
            }

            // Replaces any previously registered callback with the wrapped one. The same wrapped
            // instance is also what the V2 flow calls onShown or onSkip on.
            showExternalUserAgreementV2(ExternalUaV2Manager.wrapCallback(callback).also {
                CallbackManager.clearCallback()
                CallbackManager.registerCallback(it)
            })
        } catch (e: Exception) {
            val message = MessageUtils.makeMessage(
                "Not show user agreement with parameters", "An error occurred", e
            )
            ComboLog.d(message, e)
            callback.onSkip(message)
            CallbackManager.clearCallback()
        }
    }

    /**
     * Token flow keyed by uid. params is a JSON map read through Gson, containing uid, token, and
     * for overseas also country_code and guest. The per-uid internal cache is used instead of the
     * external one.
     */
    fun showWithToken(params: String?, callback: IUACallback) {
        if (TextUtils.isEmpty(params)) {
            CallbackManager.clearCallback()
            callback.onSkip(MessageUtils.makeMessage(
                "Not show user agreement with token", "Empty params"
            ))
            return
        }

        val paramMaps: Map<String, Any> = GsonUtils.toMaps(params)
        val userId = paramMaps["uid"] as String?
        val paramToken = paramMaps["token"] as String?
        if (userId.isNullOrEmpty()) {
            CallbackManager.clearCallback()
            callback.onSkip(MessageUtils.makeMessage(
                "Not show user agreement with token", "User Id is null or empty"
            ))
            return
        }
        val uaCacheEntity = uaRepository.getInternalUserAgreementInfo(userId)
        // Only when a cached entry exists does it remember appId (0 if not numeric), language and
        // the cached major. onAccept and onRefuse later report this entity to dataReporter.
        uaCacheEntity?.let {
            val userAgreementEntity = UserAgreementEntity()
            userAgreementEntity.setAppid(UAContext.appId.toLongOrNull() ?: 0L)
            userAgreementEntity.setLanguage(UAContext.language)
            userAgreementEntity.setMajor(it.major)
            lastUserAgreementProtocol = userAgreementEntity
            ComboLog.i("save lastUserAgreementProtocol: $lastUserAgreementProtocol")
        }
        // Shows unless the cache says -1, for example after onAccept. A missing cache means a
        // first visit, so the page shows.
        val showUserAgreement = if (uaCacheEntity != null) {
            uaCacheEntity.needShow != -1
        } else {
            true
        }
        // Disabled always means skip, even overseas. Enabled and overseas goes through the
        // marketing-agreement server call, and enabled domestic decides from the cache alone.
        if (!internalUaEnable || ConfigCenter.currentConfig().isOversea) {
            if (!internalUaEnable) {
                CallbackManager.clearCallback()
                callback.onSkip(MessageUtils.makeMessage(
                    "Not show user agreement with token", "Internal user agreement is disabled"
                ))
            } else {
                val paramToken = if (paramToken.isNullOrEmpty())  "" else paramToken
                val countryCode = paramMaps["country_code"] as String?
                val isGuest = paramMaps["guest"] as Boolean? == true
                showUserAndMarketingAgreement(
                    userId,
                    paramToken,
                    countryCode,
                    isGuest,
                    callback,
                    showUserAgreement,
                    uaCacheEntity
                )
            }
        } else {
            if (showUserAgreement) {
                openPageUserAgreement(userId, paramToken, uaCacheEntity, callback)
            } else {
                CallbackManager.clearCallback()
                callback.onSkip("not show user agreement | not updated")
            }
        }
        // Runs on every path that passes the uid check, including the skip paths. The server
        // version comparison is handed a saver that writes into this uid's internal cache.
        compareProtocol(uaCacheEntity, showUserAgreement) { cacheEntity ->
            uaRepository.saveInternalUserAgreementInfo(userId, cacheEntity)
        }
    }

    /**
     * External flow with no uid or token. It decides from the external cache, then checks the
     * server version and saves the result to the external cache.
     */
    private fun showExternalUserAgreement(callback: IUACallback) {
        val uaCacheEntity = uaRepository.getExternalUserAgreementInfo()
        val showUserAgreement = if (uaCacheEntity != null) {
            uaCacheEntity.needShow != -1
        } else {
            true
        }
        if (showUserAgreement) {
            openPageUserAgreement(null, null, uaCacheEntity, callback)
        } else {
            // On skip, both the normal callback and the activity-finish callback are dropped,
            // because no page will finish.
            CallbackManager.clearCallback()
            CallbackManager.clearActivityFinishCallback()
            callback.onSkip(MessageUtils.makeMessage(
                "Not show user agreement", "No update"
            ))
        }
        compareProtocol(uaCacheEntity, showUserAgreement) { cacheEntity ->
            uaRepository.saveExternalUserAgreementInfo(cacheEntity)
        }
    }

    /**
     * Stage is 0 when the request is sent, 1 on success and 2 on failure. The caller's ext map is
     * modified in place to add the current env and language before logging. Account fields fall
     * back to empty strings when no account module exists.
     */
    private fun reportExternalUaV2Event(stage: Int, ext: HashMap<String, Any?>) {
        val event = ExternalUaV2Event(stage)
        ext["ua_env"] = UAContext.env
        ext["ua_language"] = UAContext.language
        ComboTracker.logUserBehavior(
            event,
            SDKData.instance.gameData.roleId,
            accountType = MHYCombo.accountModule()?.accountType ?: "",
            accountId = MHYCombo.accountModule()?.accountId ?: "",
            ext
        )
    }

    private fun showExternalUserAgreementV2(callback: IUACallback) {
        // The common skip path for every branch below: it clears both callback slots before
        // reporting onSkip.
        val shouldSkip = { msg: String ->
            CallbackManager.clearCallback()
            CallbackManager.clearActivityFinishCallback()
            callback.onSkip(msg)
        }

        val uaCacheEntity = uaRepository.getExternalUserAgreementInfo()
        val cacheShouldShow = if (uaCacheEntity != null) {
            uaCacheEntity.needShow != -1
        } else {
            true
        }

        // These three values are shared by the timeout runnable and both server callbacks. All
        // three run on the main looper, so calledBack can make exactly one of them open the page
        // or skip. uaShowed records whether that winner opened the page.
        val handler = Handler(Looper.getMainLooper())
        val box = getExternalUaV2Delay()
        var calledBack = false

        var uaShowed = false

        // Fires after box milliseconds. It is not cancelled when the server answers first, so it
        // still logs but does nothing once calledBack is set. If it wins, it falls back to the
        // cached decision.
        handler.postDelayed({
            ComboLog.i("ExternalUA time out.")
            if (!calledBack) {
                ComboLog.i("ExternalUA checked by time out. $cacheShouldShow")
                calledBack = true
                if (cacheShouldShow) {
                    uaShowed = true
                    openPageUserAgreement(null, null, uaCacheEntity, callback)
                } else {
                    shouldSkip("Not show user agreement | No cached update and server timeout")
                }
            }
        }, box)

        // The server callbacks only post to the main handler. The cache update and the decision
        // therefore run on the same thread as the timeout.
        compareProtocolV2(
            uaCacheEntity, box, { cacheEntity ->
                handler.post {
                    ComboLog.i("ExternalUA modified: ${cacheEntity.userAgreement.major}.${cacheEntity.userAgreement.minimum}.${cacheEntity.userAgreement.language}")

                    // Reads the stored entry again instead of using uaCacheEntity. A later change
                    // is then kept as the base, for example one saved by onAccept while a page
                    // opened by the timeout was showing.
                    val userAgreementCacheEntity = uaRepository.getExternalUserAgreementInfo()
                    val isNewUaInfo = userAgreementCacheEntity == null
                    val uaInfo = (userAgreementCacheEntity ?: UserAgreementCacheEntity())

                    if (!calledBack) {
                        // Answered before the timeout. With a new cache, isUpdate is false and the
                        // page shows. If the cache already wanted to show, its isUpdate is kept.
                        // Otherwise isUpdate means a major bump: a cached major of 3 with needShow
                        // -1 and a server major of 4 gives isUpdate true, and needShow becomes 1.
                        uaInfo.isUpdate = if (isNewUaInfo) {
                            false
                        } else {
                            if (cacheShouldShow) {
                                uaInfo.isUpdate
                            } else {
                                cacheEntity.userAgreement.major - uaInfo.major > 0
                            }
                        }
                        uaInfo.needShow = if (!isNewUaInfo && !cacheShouldShow && !uaInfo.isUpdate) -1 else 1
                    } else {
                        // Answered after the timeout already decided. The entry is marked updated,
                        // and needShow is only changed if no page was opened. A higher major
                        // forces 1, and otherwise an existing 1 is kept and anything else becomes
                        // -1.
                        uaInfo.isUpdate = true

                        if (!uaShowed) {
                            uaInfo.needShow = if (cacheEntity.userAgreement.major - uaInfo.major > 0) {
                                1
                            } else {
                                if (uaInfo.needShow == 1) 1 else -1
                            }
                        }
                    }

                    // The server's version is always stored, so the next comparison starts from
                    // it.
                    uaInfo.major = cacheEntity.userAgreement.major
                    uaInfo.minimum = cacheEntity.userAgreement.minimum

                    uaRepository.saveExternalUserAgreementInfo(uaInfo)

                    // Opens the page only if this response won the race, using the entry just
                    // saved so that the page receives the new isUpdate.
                    if (!calledBack) {
                        ComboLog.i("ExternalUA checked by modified. ${uaInfo.needShow}")
                        calledBack = true
                        if (uaInfo.needShow != -1) {
                            uaShowed = true
                            openPageUserAgreement(null, null, uaInfo, callback)
                        } else {
                            shouldSkip("Not show user agreement | No update")
                        }
                    }
                }
            },
            {
                // Called for an unmodified or failed server check. If it wins the race, it uses
                // the same cached decision as the timeout, and it does nothing if the timeout
                // already fired.
                handler.post {
                    ComboLog.i("ExternalUA stale.")
                    if (!calledBack) {
                        ComboLog.i("ExternalUA checked by stale. $cacheShouldShow")
                        calledBack = true
                        if (cacheShouldShow) {
                            uaShowed = true
                            openPageUserAgreement(null, null, uaCacheEntity, callback)
                        } else {
                            shouldSkip("Not show user agreement | No cached update and server timeout")
                        }
                    }
                }
            }
        )
    }

    /**
     * Reads launch_user_agreement_timeout in seconds, truncates it and clamps it to 0..5. The
     * result is returned in milliseconds: "3.7" gives 3000 and "9" gives 5000. A value that fails
     * to parse leaves the default of 2, so 2000.
     */
    private fun getExternalUaV2Delay(): Long {
        var box = DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND
        try {
            box = ConfigCenter.prodConfig().config["launch_user_agreement_timeout"]
                .toString().toDouble().toInt()
                .coerceAtMost(MAX_EXTERNAL_UA_TIMEOUT_SECOND)
                .coerceAtLeast(0)
        } catch (e: Exception) {
            ComboLog.i("Failed when parse box config LAUNCH_USER_AGREEMENT_TIMEOUT, use default value $DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND", e)
        }
        return box * 1000L
    }

    /**
     * 展示用户协议和营销协议
     */
    private fun showUserAndMarketingAgreement(
        userId: String,
        paramToken: String?,
        countryCode: String?,
        isGuest: Boolean,
        callback: IUACallback,
        needShowUserAgreement: Boolean,
        uaCacheEntity: UserAgreementCacheEntity?
    ) {
        if (paramToken.isNullOrEmpty() && !isGuest) {
            CallbackManager.clearCallback()
            callback.onSkip(MessageUtils.makeMessage(
                "Not show user agreement with token", "User token is null or empty"
            ))
            return
        }
        if (countryCode.isNullOrEmpty() && !isGuest) {
            CallbackManager.clearCallback()
            callback.onSkip(MessageUtils.makeMessage(
                "Not show user agreement with token", "Country code is null or empty"
            ))
            return
        }
        getMarketingAgreementInfo(
            userId,
            paramToken?:"",
            countryCode ?:"",
            isGuest,
            needShowUserAgreement,
            uaCacheEntity,
            callback
        )

    }

    /**
     * 获取营销协议信息
     */
    private fun getMarketingAgreementInfo(
        userId: String, token: String, countryCode: String, isGuest : Boolean,
        needShowUserAgreement: Boolean, uaCacheEntity: UserAgreementCacheEntity?, callback: IUACallback
    ) {
        // Whether a page opens depends on the server's marketing answer combined with the
        // user-agreement decision already made by the caller.
        UAServerApi.getAgreementInfo(userId, token, countryCode, object : ComboResponseCallback<MarketingAgreementInfoEntity>() {

            // Set on success only, and read only inside onSuccess.
            var showMarketingAgreement: Boolean = false

            override fun onSuccess(response: MarketingAgreementInfoEntity?) {
                // An empty body is treated as no marketing agreement on offer.
                showMarketingAgreement = response != null && needShowMarketingAgreement(response)
                val marketingAgreement = response?.let { getMarketingAgreement(it) }
                // Either reason is enough to open the combined page. When only the user agreement
                // is due, marketingAgreement may still be non-null and is passed along.
                if (showMarketingAgreement || needShowUserAgreement) {
                    openPageUserAndMarketingAgreement(
                        userId,
                        token,
                        needShowUserAgreement,
                        uaCacheEntity,
                        marketingAgreement,
                        callback)
                } else {
                    CallbackManager.clearCallback()
                    val message = MessageUtils.makeMessage("Not show user agreement with token", "No update")
                    callback.onSkip(message)
                }
            }

            override fun onFailure(errCode: Int, t: Throwable) {
                // On failure, only a guest who still needs the user agreement gets a page, shown
                // without any marketing agreement. Everyone else is skipped with "No update", even
                // if the user agreement was due.
                if (isGuest && needShowUserAgreement) {
                    openPageUserAndMarketingAgreement(
                        userId,
                        token,
                        needShowUserAgreement,
                        uaCacheEntity,
                        null,
                        callback)
                } else {
                    CallbackManager.clearCallback()
                    val message = MessageUtils.makeMessage("Not show user agreement with token", "No update")
                    callback.onSkip(message)
                }
            }
        })
    }

    /**
     * 比较协议版本号
     */
    private fun compareProtocol(
        cacheEntity: UserAgreementCacheEntity?,
        isShow: Boolean,
        modifiedCallback: (cacheEntity: UserAgreementCacheEntity) -> Unit
    ) {
        // With no cache, version 0.0 is sent. The show decision and the saver are given to
        // CompareProtocolCallback to handle the answer.
        UAServerApi.compareProtocolVersion(
            cacheEntity?.major ?: 0,
            cacheEntity?.minimum ?: 0,
            CompareProtocolCallback(cacheEntity, isShow, modifiedCallback)
        )
    }

    private fun compareProtocolV2(
        cacheEntity: UserAgreementCacheEntity?,
        delay: Long,
        modifiedCallback: (cacheEntity: UserAgreementInfoEntity) -> Unit,
        staleCallback: () -> Unit
    ) {
        // Stage 0 is logged before the request, and startTime is used for the duration in stage 1.
        reportExternalUaV2Event(0, HashMap())
        val startTime = System.currentTimeMillis()
        UAServerApi.compareProtocolVersion(
            cacheEntity?.major ?: 0,
            cacheEntity?.minimum ?: 0,
            object : ComboResponseCallback<UserAgreementInfoEntity>() {
                override fun onSuccess(response: UserAgreementInfoEntity?) {
                    val endTime = System.currentTimeMillis()
                    // update is 1 only if the server major is greater than the cached one, with a
                    // missing value taken as 0. A cached major of 2 against a server major of 3
                    // gives 1.
                    reportExternalUaV2Event(1, hashMapOf(
                        "time" to (endTime - startTime),
                        "update" to (if ((response?.userAgreement?.major ?: 0L) > (cacheEntity?.major ?: 0L)) 1 else 0), // 是否有更新
                        "box" to delay,
                    ))
                    // A null body and isModified false are treated alike as stale.
                    if (response != null && response.isModified) {
                        modifiedCallback.invoke(response)
                    } else {
                        staleCallback.invoke()
                    }
                }

                // The failure reason is the exception message, or the error code when there is
                // none. Either way the flow continues as stale, so the race is still decided.
                override fun onFailure(errCode: Int, t: Throwable) {
                    val message = t.message
                    reportExternalUaV2Event(2, hashMapOf("reason" to (message ?: "errCode: $errCode")))

                    staleCallback.invoke()
                }
            }
        )
    }

    /**
     * 判断是否需要展示营销协议
     */
    private fun needShowMarketingAgreement(marketingAgreementInfoEntity: MarketingAgreementInfoEntity):Boolean{
        //新增或者版本更新
        val marketingAgreementEntities = marketingAgreementInfoEntity.marketingAgreementEntities
        // Only the first entry is examined, and a null first entry or any other reason string
        // gives false.
        if (!marketingAgreementEntities.isNullOrEmpty()) {
            marketingAgreementEntities[0]?.let {
                if (it.reason == "AGREEMENT_UPDATE") {
                    return true
                } else if (it.reason == "NEW_AGREEMENT") {
                    return true
                }
            }
        }
        return false
    }

    private fun getMarketingAgreement(marketingAgreementInfoEntity: MarketingAgreementInfoEntity): MarketingAgreementEntity?{
        val marketingAgreementEntities = marketingAgreementInfoEntity.marketingAgreementEntities
        // Returns the first entry, or null when the list is empty or that entry is null.
        if (!marketingAgreementEntities.isNullOrEmpty()) {
            marketingAgreementEntities[0]?.let {
                return it
            }
        }
        return null
    }

    /**
     * 拉取用户协议以及营销协议页面
     */
    private fun openPageUserAndMarketingAgreement(
        userId: String,
        paramToken: String?,
        needShowUserAgreement: Boolean,
        userAgreementCacheEntity: UserAgreementCacheEntity?,
        marketingAgreementEntity: MarketingAgreementEntity?,
        callback: IUACallback
    ) {
        // The agreement is shown as an update only if the cache marks it updated and the caller
        // decided it is due. The third argument to showAgreement is true when no cache exists,
        // meaning a first visit.
        val needShowUAFromAgreementController = (userAgreementCacheEntity?.isUpdate ?: false) && needShowUserAgreement
        OverseaProtocolManager.showAgreement(
            userId,
            paramToken,
            userAgreementCacheEntity == null,
            needShowUAFromAgreementController,
            marketingAgreementEntity
        )
        // onShown is reported as soon as the page is requested, not when the user answers. The
        // answer arrives later through onAccept or onRefuse.
        callback.onShown()
    }

    /**
     * 拉起用户协议页面
     */
    private fun openPageUserAgreement(
        uid: String?,
        token: String?,
        userAgreementCacheEntity: UserAgreementCacheEntity?,
        callback: IUACallback
    ) {
        // A missing cache means the page is not shown as an update. External callers pass null uid
        // and token.
        val isUpdate = userAgreementCacheEntity?.isUpdate ?: false
        ProtocolManager.showAgreement(uid, token, isUpdate)
        callback.onShown()
    }

    /**
     * Sends the ProtocolLayout finish action as an app-wide broadcast, so any open agreement page
     * listening for it can close.
     */
    fun hide() {
        val intent = Intent()
        intent.action = ProtocolLayout.ACTION_FINISH
        ComboApplication.getContext().sendBroadcast(intent)
    }

    fun setEnable(enable: Boolean) {
        internalUaEnable = enable
    }

    /**
     * Marks the agreement as accepted (-1), which makes the next check skip unless the server
     * reports a change. The entry is written to the external cache for an empty uid and to that
     * uid's cache otherwise. The accept callback fires once and is then cleared.
     */
    fun onAccept(
        needRecordMarketingAgreementState: Boolean,
        uid: String?,
        token: String?,
        marketingAgreementEntity: MarketingAgreementEntity?,
        haveAgreedToMarketingAgreement: Boolean
    ) {
        val cache: UserAgreementCacheEntity = getUserAgreementCache(uid)
        cache.needShow = -1
        if (uid.isNullOrEmpty()) {
            uaRepository.saveExternalUserAgreementInfo(cache)
        } else {
            uaRepository.saveInternalUserAgreementInfo(uid, cache)
        }
        CallbackManager.callbackInvoke(CallbackManager.OnAcceptCallback())
        CallbackManager.clearCallback()
        // For overseas, reports acceptance along with the protocol remembered by showWithToken.
        // The marketing state is null when there was no marketing agreement.
        if (ConfigCenter.currentConfig().isOversea) {
            val jsonObject = JSONHelper.obj2JSONObject(lastUserAgreementProtocol)
            dataReporter?.invoke(true, getMarketingCheckState(marketingAgreementEntity, haveAgreedToMarketingAgreement), jsonObject)
        }
        // The marketing choice is sent to the server only when asked for and when the entity, uid
        // and token are all present. It is sent as ACCEPT or DENY with the agreement id and
        // version.
        if (needRecordMarketingAgreementState && marketingAgreementEntity!=null && uid!=null && token!=null) {
            val params = mutableMapOf<String, String>().apply {
                put("agreement_id",marketingAgreementEntity.agreementId.toString())
                put("agreement_version",marketingAgreementEntity.agreementVersion.toString())
                put("operation", if (haveAgreedToMarketingAgreement) "ACCEPT" else "DENY")
                put("token", token)
                put("uid", uid)
            }
            UAServerApi.operateAgreement(params, OnAcceptOperateCallback())
        }
    }

    /**
     * Unlike onAccept, this reports before saving. It stores needShow 1 so the page shows again
     * next time, then fires and clears the refuse callback.
     */
    fun onRefuse(uid: String?, marketingCheckState: Boolean?) {
        if (ConfigCenter.currentConfig().isOversea) {
            val jsonObject = JSONHelper.obj2JSONObject(lastUserAgreementProtocol)
            dataReporter?.invoke(false, marketingCheckState, jsonObject)
        }
        val cache = getUserAgreementCache(uid)
        cache.needShow = 1
        if (uid.isNullOrEmpty()) {
            uaRepository.saveExternalUserAgreementInfo(cache)
        } else {
            uaRepository.saveInternalUserAgreementInfo(uid, cache)
        }
        CallbackManager.callbackInvoke(CallbackManager.OnRefuseCallback())
        CallbackManager.clearCallback()
    }

    /**
     * Uses the separate activity-finish callback slot, which the skip paths also clear.
     */
    fun onActivityFinish(isAccepted: Boolean) {
        CallbackManager.activityFinishCallbackInvoke(CallbackManager.OnActivityFinishCallback(isAccepted))
        CallbackManager.clearActivityFinishCallback()
    }

    /**
     * Returns a fresh entity when nothing is stored, so onAccept and onRefuse always have an entry
     * to write needShow into.
     */
    private fun getUserAgreementCache(uid: String?): UserAgreementCacheEntity {
        val cache = if (uid.isNullOrEmpty()) uaRepository.getExternalUserAgreementInfo() else uaRepository.getInternalUserAgreementInfo(uid)
        return cache ?: UserAgreementCacheEntity()
    }

    /**
     * Creates the shared handler when HandlerHolder is first touched, which happens when the
     * companion initialises instance.
     */
    private object HandlerHolder {
        val holder = UserAgreementHandler()
    }

    companion object {
        /**
         * Both limits are in seconds. getExternalUaV2Delay converts them to milliseconds.
         */
        const val DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND = 2
        const val MAX_EXTERNAL_UA_TIMEOUT_SECOND = 5

        /**
         * Declared as var, so callers may replace the instance they use.
         */
        var instance: UserAgreementHandler = HandlerHolder.holder

        /**
         * Called only on overseas accept or refuse with the page outcome, the marketing check
         * state and the remembered protocol as a JSONObject. It does nothing while null.
         */
        var dataReporter: ((overseaProtocolPageShowStatus: Boolean?, isPsCheck: Boolean?, originProtocol: Any?) -> Unit)? = null

        /**
         * Shared across instances. It starts as an empty entity and changes only when
         * showWithToken finds a cached entry.
         */
        private var lastUserAgreementProtocol: UserAgreementEntity = UserAgreementEntity()

        /**
         * Returns null when no marketing agreement was offered. Otherwise it returns isChecked:
         * with no entity and true the result is null, and with an entity and false it is false.
         */
        fun getMarketingCheckState(marketingAgreementEntity: MarketingAgreementEntity?, isChecked: Boolean): Boolean? {
            return if (marketingAgreementEntity==null) null else isChecked
        }
    }
}
