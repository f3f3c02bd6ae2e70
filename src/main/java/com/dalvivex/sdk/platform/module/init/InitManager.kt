/*
 * Starts the SDK by restoring the last saved init config and then fetching a fresh one from the
 * loadConfig endpoint. The cached JSON in preferences is applied first, so SdkConfig has a config
 * even if the request fails. A non-null response overwrites both the cache and SdkConfig. Every
 * outcome ends in initCallback.onSuccess, after SDKInfo.supportAgeGate is set from whatever config
 * is current. The object also watches for all activities closing, so it can cancel a login still
 * in progress.
 */
package com.dalvivex.sdk.platform.module.init

import android.text.TextUtils

import com.torvinor.framework.drm.DrmManager
import com.torvinor.framework.trace.FrameworkTracker
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.ActivityManager
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.common.ComboInitResponseCallback
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.utils.JSONHelper
import com.landaren.combo.plugin.ui.UIStack
import com.dalvivex.sdk.platform.callback.InitCallback
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.InitConfig
import com.dalvivex.sdk.platform.module.login.LoginManager

object InitManager {
    @JvmField
    var init = false

    @JvmField
    var avoidLoginCancel = false

    @JvmField
    var mInitCallback: InitCallback? = null

    /**
     * Cancels a pending login when the last activity goes away, but not while an activity is being
     * rebuilt, the age gate dialog is showing, or a UIStack entry remains. logining is reset
     * afterwards, so the cancel fires only once per attempt.
     */
    @JvmField
    val listener: ActivityManager.OnActivityListener =
        object : ActivityManager.OnActivityListener {
            override fun onActivityEmpty() {
                if (LoginManager.getInstance()
                        .logining && !LoginManager.getInstance().isActivityRebuilding && !LoginManager.getInstance().isShowAgeGateDialog && UIStack.peek() == null
                ) {
                    LoginManager.getInstance().loginCancel()
                    FrameworkTracker.log(FrameworkTracker.COMBO_LOGIN_CANCEL)
                    LoginManager.getInstance().logining = false
                }
            }
        }

    /**
     * Runs on first access to InitManager, so the listener is registered before init() is called.
     */
    init {
        ActivityManager.getInstance()
            .setActivityEmptyListener(listener)
    }

    fun init(initCallback: InitCallback) {
        mInitCallback = initCallback
        val initConfig =
            PreferenceTools.getString(ComboApplication.getContext(), "mdkos_init_config")
        // An empty or missing cache leaves SdkConfig's existing initConfig untouched.
        if (!TextUtils.isEmpty(initConfig)) {
            val initResponse = JSONHelper.fromJSON(
                initConfig,
                InitConfig::class.java
            )
            SdkConfig.getInstance().initConfig = initResponse
        }
        ComboNetClient.default()
            .requestWithUrlId("loadConfig")
            .withRequestConfig { builder ->
                builder.sortQueries(
                    "game_key" to SdkConfig.getInstance().gameConfig.gameKey,
                    "client" to SDKInfo.clientType.toString(),
                    "package_name" to SdkConfig.getInstance().packageName,
                )
                builder.header("X-Rpc-Language", SdkConfig.getInstance().lang)
                builder.header("x-rpc-package_name", SdkConfig.getInstance().packageName)
            }
            .enqueue(object : ComboInitResponseCallback<InitConfig?>() {
                override fun onSuccess(response: InitConfig?) {
                    if (response == null) {
                        // Evaluates to false when no config was ever loaded, because the safe call
                        // yields null and null == true is false.
                        SDKInfo.supportAgeGate =
                            SdkConfig.getInstance().initConfig?.supportAgeGate() == true
                        initCallback.onSuccess()
                    } else {
                        LogUtils.d("init config:$response")
                        val s = JSONHelper.toJSONString(response)
                        // Persisting the raw JSON lets the next init() start from this config
                        // before its own request returns.
                        PreferenceTools.saveString(ComboApplication.getContext(), "mdkos_init_config", s)
                        SdkConfig.getInstance().initConfig = response
                        ComboInternal.adReportInternal()?.refreshBlacklistConfig(
                            response.firebaseBlacklistDevicesSwitch,
                            response.firebaseBlacklistDevicesVersion
                        )
                        SDKInfo.supportAgeGate =
                            SdkConfig.getInstance().initConfig?.supportAgeGate() == true
                        initCallback.onSuccess()
                    }
                }

                // The failure is not reported to the caller; init proceeds with the cached or
                // existing config.
                override fun onFailure(errCode: Int, t: Throwable) {
                    SDKInfo.supportAgeGate =
                        SdkConfig.getInstance().initConfig?.supportAgeGate() == true
                    initCallback.onSuccess()
                }
            })
        DrmManager.init()
        ComboInternal.uaInternal()?.setDataReporter { _, _, _ -> }
        // Set as soon as the request is queued, before any response arrives, so isInit can be true
        // while the config is still loading.
        init = true
    }

    val isInit: Boolean
        get() {
            return init
        }

    fun callOpenBindCallback() {
        val callbacks = LoginManager.getInstance().notifyCallbacks
        for (callback in callbacks) {
            callback?.onOpenBind()
        }
    }
}
