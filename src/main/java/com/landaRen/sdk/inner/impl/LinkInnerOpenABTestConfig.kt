/*
 * Decides, through a server-side A/B experiment, whether the inner-open link feature is switched
 * on. doRequest picks the experiment settings for the current SDK environment from the package
 * web-view config, posts a signed request, and hands the matching experiment entry to the callback
 * as JSON, or null at any failed step. access and needNotify never touch the network: both read
 * whatever getConfigFromLocal returns and report true only when that stored entry's configs switch
 * is the string "1".
 */
package com.landaRen.sdk.inner.impl

import com.torvinor.framework.utils.ComboLog
import com.torvinor.support.base.utils.DeviceUtils
import com.landaRen.sdk.inner.api.AccessInfo
import com.landaRen.sdk.inner.api.IConfigInnerInterface
import com.landaRen.sdk.inner.entry.ABTestEntry
import com.landaRen.sdk.inner.extend.firstOrNull
import com.landaRen.sdk.inner.extend.isNullOrEmpty
import com.landaRen.sdk.inner.impl.abtract.AbstractInnerLinkOpenConfig
import com.landaRen.support.utils.MD5Utils
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.platform.utilities.JsonHelper
import org.json.JSONObject

/**
 * ab test config
 */
class LinkInnerOpenABTestConfig(configName: String, configApi: IConfigInnerInterface) :
    AbstractInnerLinkOpenConfig(configName, configApi) {


    /**
     * Reads the ab test config of the current environment and requests the matching experiment
     *
     * @param result the matching entry as JSON, or null
     */
    override fun doRequest(result: (String?) -> Unit) {
        // abtest config
        val config = ConfigCenter.packageConfig()
            .webViewConfig()
            .optJSONArray("inner_open_ab_test_config")

        // 不为空则取当前环境的配置
        val env = if (config.isNullOrEmpty()) {
            // A missing or empty array yields no environment, which ends the request with null.
            null
        } else {
            // Non-object elements are skipped, and only the first object whose env equals the
            // current SDK env is used, so later duplicates for the same env are ignored.
            config.firstOrNull {
                it is JSONObject && it.optInt("env") == SDKInfo.envInfo.env
            } as? JSONObject
        }

        // With no matching environment no network call is made, but the callback is still invoked
        // once, with null.
        if (env == null) {
            result(null)
            return
        }

        // abtest params
        val appId = env.optString("ab_test_app_id")
        val appKey = env.optString("ab_test_app_key")
        val sceneId = env.optString("ab_test_scene_id")

        // The device id acts as the experiment uid, both inside the signature and in the request
        // body.
        val uid = SDKInfo.deviceId()

        startABTestRequest(appId, appKey, sceneId, uid, result)

    }

    /**
     * Access ignores accessInfo entirely and depends only on the stored experiment result.
     */
    override fun access(accessInfo: AccessInfo) = accessInner()

    override fun needNotify() = accessInner()


    /**
     * Whether the locally stored ab test config has its switch on
     */
    private fun accessInner(): Boolean {
        val config = getConfigFromLocal()
        ComboLog.i("InnerOpen LinkInnerOpenABTestConfig access config=$config")

        // An empty stored config counts as switched off.
        if (config.isEmpty()) return false

        // A parse failure (null entry) or missing configs both fall through to false, and any
        // switch value other than "1" is off.
        val entry = JsonHelper.fromJSON<ABTestEntry>(config, ABTestEntry::class.java)
        return entry?.run {
            configs?.switch == "1"
        } ?: false
    }

    /**
     * 发起abtest请求
     */
    private fun startABTestRequest(
        appId: String,
        appKey: String,
        sceneId: String,
        uid: String,
        result: (String?) -> Unit
    ) {
        // optString gives an empty string for absent keys, so any missing experiment setting
        // short-circuits to a null result.
        if (appId.isEmpty() || appKey.isEmpty() || sceneId.isEmpty()) {
            result(null)
            return
        }
        // The app key only goes into this MD5 signature together with scene id and uid; it is
        // never sent itself.
        val appSign = MD5Utils.toMD5("experiment_id=&scene_id=$sceneId&uid=$uid&key=$appKey")
        // Each extra attribute is sent as a separate map with "k" and "v" entries, gathered into
        // the params list.
        val gameBizMap = mapOf("k" to "game_biz", "v" to ConfigCenter.currentConfig().gameBiz)
        val clientTypeMap = mapOf(
            "k" to "client_type",
            "v" to "${ConfigCenter.runtimeConfig().load("client_type")}",
        )
        val deviceModeMap = mapOf("k" to "device_model", "v" to DeviceUtils.getDeviceModel())
        val deviceVersionMap = mapOf("k" to "os_version", "v" to DeviceUtils.getDeviceVersion())
        val params: List<Map<String, String>> =
            listOf(gameBizMap, clientTypeMap, deviceModeMap, deviceVersionMap)

        val requestBody = hashMapOf(
            "app_id" to appId,
            "app_sign" to appSign,
            "uid" to uid,
            "scene_id" to sceneId,
            "params" to params
        )

        try {
            ComboNetClient.default_()
                .requestWithUrlId("abtestUrl")
                .withClientConfig(startABTestRequestClientConfig())
                .withRequestConfig {
                    it.post(requestBody)
                }.enqueue(object : ComboResponseCallback<List<ABTestEntry>>() {
                    override fun onSuccess(response: List<ABTestEntry>?) {
                        ComboLog.i("InnerOpen startABTestRequest onSuccess $response")
                        val requestFilterEntry =
                            response?.filterNotNull()?.firstOrNull { it.configId == sceneId }
                        result(JsonHelper.toJSONString(requestFilterEntry))
                    }

                    // Network and server errors are reported as null, as every other failure is.
                    override fun onFailure(errCode: Int, t: Throwable) {
                        result(null)
                    }
                })
        } catch (e: Exception) {
            // Exceptions while building or enqueuing the request reach the callback synchronously
            // as null.
            result(null)
        }
    }

}
