/*
 * Manages privacy consent state for ad and analytics cookies, kept in one private
 * SharedPreferences file and in an in-memory server config. fetchFromServer shows a loading UI,
 * requests the dynamic client config, and on a non-null success caches it in memory and writes the
 * banner flag and region to preferences. getServerConfig serves the cached copy, or else rebuilds
 * one from those stored values. The two cookie statuses are read and written directly in
 * preferences, and saving either one also records that the user has made a choice.
 */
package com.landaren.combo.ad.consent

import android.content.Context
import android.content.SharedPreferences

import com.torvinor.openapi.ComboApplication
import com.google.gson.annotations.SerializedName
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.coordinator.SimpleLoadingUIEvent

/**
 * 隐私合规（Cookies\GDPR）管理
 *
 */
internal object ConsentModel {

    const val SP_NAME = "analytics_consent_sp"

    const val SP_KEY_CONSENT_REGION = "consent_region"

    const val SP_KEY_STATUS_AD_COOKIES = "status_ad_cookies"

    const val SP_KEY_STATUS_ANALYTICS_COOKIES = "status_analytics_cookies"

    const val SP_KEY_CONSENT_NEED_SET = "consent_need_set"

    const val SP_KEY_CONSENT_USER_ALREADY_SET = "consent_user_already_set"

    /**
     * Set only by a successful fetch with a non-null body; until then getServerConfig falls back
     * to preferences.
     */
    private var serverConfig: ConsentServerConfig? = null

    /**
     * 从动态配置获取隐私合规cookies配置等信息
     */
    fun fetchFromServer(onFinished: () -> Unit) {
        // The loading UI shown here is closed in both onSuccess and onFailure, so every completed
        // request dismisses it.
        val event = SimpleLoadingUIEvent()
        ReplaceableUIManager.registerDefaultInterfaceImpl(event)
        ReplaceableUIManager.showUserInterface("Common.Loading")

        ComboNetClient.default().requestWithUrlId("getDynamicClientConfig")
            .withRequestConfig(ConsentModelConstant.dynamicConfigRequestConfig)
            .enqueue(object : ComboResponseCallback<ConsentServerConfig?>() {
                override fun onSuccess(response: ConsentServerConfig?) {
                    ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
                    // A null body leaves both the cache and the stored values unchanged, but
                    // onFinished still runs, just as it does after a failure.
                    if (null != response) {
                        serverConfig = response
                        saveConfigToSP(response)
                    }
                    onFinished.invoke()
                }

                override fun onFailure(errCode: Int, t: Throwable) {
                    ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
                    ConsentDataReporter.h5logReport("fetchFromServer errCode: $errCode, msg: ${t.message}")
                    onFinished.invoke()
                }
            })
    }

    /**
     * Returns null when there is no application context; the getters then report false and the
     * save methods write nothing.
     */
    private fun openSP(): SharedPreferences? {
        val context: Context? = ComboApplication.getContext()
        return context?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }


    val userAlreadySet: Boolean get() {
        val sp = openSP()
        return sp?.getBoolean(SP_KEY_CONSENT_USER_ALREADY_SET, false) ?: false
    }

    val analyticsCookiesStatus: Boolean get() {
        val sp = openSP()
        return sp?.getBoolean(SP_KEY_STATUS_ANALYTICS_COOKIES, false) ?: false
    }

    fun saveAnalyticsCookiesStatus(status: Boolean) {
        val sp = openSP()
        sp?.edit()?.apply {
            putBoolean(SP_KEY_STATUS_ANALYTICS_COOKIES, status)
            // Writing either cookie status also sets the already-set flag, so userAlreadySet turns
            // true after the first save of either kind.
            putBoolean(SP_KEY_CONSENT_USER_ALREADY_SET, true)
            apply()
        }
    }

    val adCookiesStatus: Boolean get() {
        val sp = openSP()
        return sp?.getBoolean(SP_KEY_STATUS_AD_COOKIES, false) ?: false
    }

    fun saveAdCookiesStatus(status: Boolean) {
        val sp = openSP()
        sp?.edit()?.apply {
            putBoolean(SP_KEY_STATUS_AD_COOKIES, status)
            putBoolean(SP_KEY_CONSENT_USER_ALREADY_SET, true)
            apply()
        }
    }

    /**
     * Only the banner flag and region code are persisted; the in-memory cache is set separately by
     * the caller.
     */
    private fun saveConfigToSP(data: ConsentServerConfig?) {
        ConsentDataReporter.logI("saveToSP: $data")
        data?.apply {
            val sp = openSP()
            sp?.edit()?.apply {
                putBoolean(SP_KEY_CONSENT_NEED_SET, data.enableConsentBanner)
                putString(SP_KEY_CONSENT_REGION, data.regionCode)
                apply()
            }
        }
    }

    fun getServerConfig(): ConsentServerConfig {
        val localConfig = serverConfig
        if (null != localConfig) {
            return localConfig
        }
        // Not written back to serverConfig, so every call before a successful fetch reads
        // preferences again; with nothing stored it yields enableConsentBanner false and
        // regionCode null.
        val config = ConsentServerConfig()
        val sp = openSP()
        sp?.apply {
            config.enableConsentBanner = sp.getBoolean(SP_KEY_CONSENT_NEED_SET, false)
            config.regionCode = sp.getString(SP_KEY_CONSENT_REGION, null)
        }
        ConsentDataReporter.logI("getConfigFromSP: $config")
        return config
    }

    /**
     * 动态配置接口返回的隐私合规配置
     */
    data class ConsentServerConfig(
        @SerializedName(value = "enable_consent_banner") var enableConsentBanner: Boolean = false,
        @SerializedName(value = "region_code") var regionCode: String? = null,
    )
}
