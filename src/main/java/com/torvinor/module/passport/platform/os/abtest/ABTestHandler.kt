/*
 * Asks a remote endpoint for AB test results and keeps them either as raw config strings in
 * preferences or in three cached result properties. The deprecated path stores one JSON string per
 * configId and deviceId pair and only checks whether its loginType is porte. The newer path sends
 * every scene id in one request and routes each returned entity by its configId into the matching
 * property. Both requests call startLock before enqueueing and countDownLock in both callbacks, so
 * a thread waiting on that lock is released on success and on failure. Each property loads itself
 * from local storage on first read and saves itself on every non-null write.
 */
package com.torvinor.module.passport.platform.os.abtest

import com.torvinor.module.passport.platform.os.entities.ABTestEntity
import com.torvinor.module.passport.platform.os.entities.ComboABTestConfigEntity
import com.torvinor.module.passport.platform.os.entities.ComboABTestSceneIds
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.utils.DeviceUtils
import com.landaRen.support.utils.MD5Utils
import com.landaren.combo.common.ComboInitResponseCallback
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.utilities.PreferenceUtils
import org.json.JSONObject

object ABTestHandler {

    /**
     * Prefixed to the log lines of the newer request path.
     */
    const val TAG = "ABTestHandler"

    /**
     * 读取本地缓存的 AB 测试结果，无缓存时返回 defaultPassport
     */
    @Deprecated("Will be Deprecated After [PassportPlatformOSHandler.defaultPassport] Apply")
    @Synchronized
    fun loadLocalABTestCache(configId: String, deviceId: String, defaultPassport: Boolean): Boolean {
        // There are three outcomes. With no context or on an exception the result is false. With a
        // missing or empty stored string the result is defaultPassport. Otherwise the stored
        // string's loginType decides.
        try {
            val appContext = ComboApplication.getContext() ?: return false
            val configStr = PreferenceUtils.getString(
                appContext,
                "passport_os_sp",
                "${configId}_${deviceId}"
            )
            if (configStr.isNullOrEmpty()) {
                return defaultPassport
            }
            // A stored string that is not valid JSON gives false here rather than defaultPassport,
            // because isPorteLoginOpen catches its own parse error.
            val isPorteLoginOpen = isPorteLoginOpen(configStr)
            PassportLogUtil.d("loadLocalABTestCache. isPorteLoginOpen: $isPorteLoginOpen")
            return isPorteLoginOpen
        } catch (e: Exception) {
            e.printStackTrace()
            PassportLogUtil.d("loadLocalABTestCache error", e)
        }
        return false
    }

    @Deprecated("Will be Deprecated After [PassportPlatformOSHandler.defaultPassport] Apply")
    @Synchronized
    fun saveABTestResultToLocalCache(configId: String, deviceId: String, configStr: String) {
        // @Synchronized locks the same object as loadLocalABTestCache, so a read never runs during
        // a write. Saving again under the same configId and deviceId replaces the earlier string.
        val appContext = ComboApplication.getContext() ?: return
        // 每次仅存一个用户的abtest，通过key区分
        PreferenceUtils.saveString(
            appContext,
            "passport_os_sp",
            "${configId}_${deviceId}",
            configStr
        )
        PassportLogUtil.d("saveABTestResultToLocalCache. configStr: $configStr")
    }

    /**
     * 配置中 loginType 为 porte 时返回 true
     */
    @Deprecated("Will be Deprecated After [PassportPlatformOSHandler.defaultPassport] Apply")
    internal fun isPorteLoginOpen(configStr: String?): Boolean {
        return try {
            // A null input gives a null object, a null loginType and false, with no exception. If
            // the key is missing, optString returns an empty string, which is also false. Only
            // malformed JSON reaches the catch, and it is reported as well.
            val abTestConfig = configStr?.let { JSONObject(configStr) }
            val loginType = abTestConfig?.optString("loginType")
            loginType == "porte"
        } catch (e: Exception) {
            PassportLogUtil.d("isPorteLoginOpen error", e)
            PassportLogUtil.h5LogErrorReport("isPorteLoginOpen error", "passport/init")
            false
        }
    }

    @Deprecated("Will be Deprecated After [PassportPlatformOSHandler.defaultPassport] Apply")
    fun fetchABTestFromServer(
        appId: String,
        appKey: String,
        uid: String,
        experimentId: String = "",
        sceneId: String = "",
        successAction: (String, Boolean) -> Unit
    ) {

        // With an empty experimentId, sceneId "s1", uid "u1" and appKey "K", the signed text is
        // "experiment_id=&scene_id=s1&uid=u1&key=K". The app key is used only inside the hash and
        // is never sent as its own parameter.
        val abStr = "experiment_id=$experimentId&scene_id=$sceneId&uid=$uid"
        val signStr = "$abStr&key=$appKey"
        val sign = MD5Utils.toMD5(signStr)

        val params = hashMapOf<String, Any?>(
            "app_id" to appId,
            "app_sign" to sign,
            "uid" to uid,
            "scene_id" to sceneId
        )

        PassportLogUtil.d("startABTestRequest params = $params")

        // 记录请求锁，子线程阻塞等待
        ComboInitResponseCallback.startLock()
        ComboNetClient.default()
            .requestWithUrlId("abtestUrl")
            .withRequestConfig {
                it.post(params)
            }
            .enqueue(object : ComboResponseCallback<List<ABTestEntity?>?>() {
                override fun onSuccess(response: List<ABTestEntity?>?) {
                    PassportLogUtil.d("startABTestRequest onSuccess $response")
                    // Null entries are dropped. successAction runs once per remaining entity, so
                    // it runs several times for several entities and not at all for an empty or
                    // null response. The lock is still counted down in every case.
                    response?.filterNotNull()?.forEach { abTestEntity ->
                        abTestEntity.configs.toString().apply {
                            val isABTestOpen = isPorteLoginOpen(this)
                            PassportLogUtil.d("fetchABTestFromServer success, isABTestOpen:$isABTestOpen")
                            successAction.invoke(this, isABTestOpen)
                        }
                    }

                    ComboInitResponseCallback.countDownLock()
                }

                override fun onFailure(errCode: Int, t: Throwable) {
                    PassportLogUtil.d("startABTestRequest onFailure errCode = $errCode", t)
                    PassportLogUtil.h5LogErrorReport(
                        "startABTestRequest onFailure errCode = $errCode",
                        "passport/init/abtest"
                    )

                    ComboInitResponseCallback.countDownLock()
                }
            })
    }

    /**
     * If the field is null, reading it loads a stored result and keeps it. If nothing is stored,
     * the field stays null and every later read tries the load again. Setting null clears only the
     * in-memory value, so the next read reloads what was saved before.
     */
    var loginTypeConfigEntity: ABLoginTypeConfigEntity? = null
        get() {
            return field ?: ABLoginTypeConfigEntity.loadABTestResult().also {
                field = it
            }
        }
        set(value) {
            field = value
            value?.saveToLocal()
        }

    /**
     * This has the same lazy-load and save-on-set behaviour as loginTypeConfigEntity. It is filled
     * by the newer fetchABTestFromServer when an entity's configId equals userCenterSceneId.
     */
    var userCenterConfig: ABUserCenterConfigEntity? = null
        get() {
            return field ?: ABUserCenterConfigEntity.loadABTestResult().also {
                field = it
            }
        }
        set(value) {
            field = value
            value?.saveToLocal()
        }

    /**
     * This has the same lazy-load and save-on-set behaviour. It is filled when an entity's
     * configId equals twitterLoginSceneId.
     */
    var twitterLoginTypeConfig: ABTwitterLoginTypeConfigEntity? = null
        get() {
            return field ?: ABTwitterLoginTypeConfigEntity.loadABTestResult().also {
                field = it
            }
        }
        set(value) {
            field = value
            value?.saveToLocal()
        }

    fun fetchABTestFromServer(
        abTestConfig: ComboABTestConfigEntity,
        deviceId: String,
    ) {
        // All scene ids go into one signed request, and each returned entity's configId is then
        // matched against them.
        val params = generateParams(
            deviceId,
            abTestConfig.appId,
            abTestConfig.appKey,
            abTestConfig.sceneIds,
        )
        PassportLogUtil.i("$TAG startABTestRequest params = $params")

        // 记录请求锁，子线程阻塞等待
        ComboInitResponseCallback.startLock()
        ComboNetClient.default()
            .requestWithUrlId("abtestUrl")
            .withRequestConfig {
                it.post(params)
            }
            .enqueue(object : ComboResponseCallback<List<ABTestEntity?>?>() {
                override fun onSuccess(response: List<ABTestEntity?>?) {
                    response?.forEach { abTestEntity ->
                        PassportLogUtil.i("$TAG, get AB test response: abTestEntity $abTestEntity")
                        // when takes the first matching branch. If both scene ids were equal, only
                        // userCenterConfig would be set.
                        when (abTestEntity?.configId) {
                            abTestConfig.sceneIds.userCenterSceneId -> {
                                // Assigning through the property setter also saves the new result
                                // to local storage. The raw value under the type's ABKey is cast
                                // to String? and mapped by fromValue.
                                userCenterConfig = ABUserCenterConfigEntity(
                                    abTestEntity!!.configId,
                                    ABUserCenterConfigEntity.UserCenterType.fromValue(
                                        abTestEntity.configs[ABUserCenterConfigEntity.UserCenterType.ABKey] as String?
                                    )
                                )
                                PassportLogUtil.d("$TAG, get AB test response: userCenterType $userCenterConfig")
                            }
                            abTestConfig.sceneIds.twitterLoginSceneId -> {
                                twitterLoginTypeConfig = ABTwitterLoginTypeConfigEntity(
                                    abTestEntity!!.configId,
                                    ABTwitterLoginTypeConfigEntity.TwitterLoginType.fromValue(
                                        abTestEntity.configs[ABTwitterLoginTypeConfigEntity.TwitterLoginType.ABKey] as String?
                                    )
                                )
                                PassportLogUtil.d("$TAG, get AB test response: userCenterType $twitterLoginTypeConfig")
                            }
                            else -> {
                                PassportLogUtil.d(
                                    "$TAG, please check if the scene: ${abTestEntity?.configId} need to be implemented," +
                                            " abTestEntity $abTestEntity"
                                )
                            }
                        }
                    }
                    // This runs after the whole list is handled, and also for a null or empty
                    // response.
                    ComboInitResponseCallback.countDownLock()
                }

                override fun onFailure(errCode: Int, t: Throwable) {
                    PassportLogUtil.d("$TAG startABTestRequest onFailure errCode = $errCode", t)
                    PassportLogUtil.h5LogErrorReport(
                        "$TAG startABTestRequest onFailure errCode = $errCode",
                        "passport/init/abtest"
                    )
                    ComboInitResponseCallback.countDownLock()
                }
            })
    }

    private fun generateParams(
        deviceId: String,
        appId: String,
        appKey: String,
        sceneIds: ComboABTestSceneIds,
        experimentId: String = "",
    ): HashMap<String, Any?> {
        // The same sceneIds string is signed and sent as scene_id, so the signature covers exactly
        // the value sent. No caller here passes experimentId, so its part of the signed text stays
        // empty.
        val sceneId = sceneIds.toString()
        val abStr = "experiment_id=$experimentId&scene_id=$sceneId&uid=$deviceId"
        val signStr = "$abStr&key=$appKey"
        val sign = MD5Utils.toMD5(signStr)
        // The entries in the nested params list are not part of the signed text. Each is a map
        // with k and v keys, and client_type is read from the runtime config and converted with
        // toString.
        return hashMapOf(
            "app_id" to appId,
            "app_sign" to sign,
            "uid" to deviceId,
            "scene_id" to sceneId,
            "params" to arrayListOf(
                mapOf("k" to "game_biz", "v" to ConfigCenter.currentConfig().gameBiz),
                mapOf(
                    "k" to "client_type",
                    "v" to ConfigCenter.runtimeConfig().load("client_type").toString()
                ),
                mapOf("k" to "device_model", "v" to DeviceUtils.getDeviceModel()),
                mapOf("k" to "os_version", "v" to DeviceUtils.getDeviceVersion())
            )
        )
    }
}
