/*
 * Collects environment, channel, client and device values into one process-wide object that other
 * code reads. initSDKInfo loads the environment config and runtime extensions and must run before
 * envInfo, game() or targetGame() are read, because those read lateinit fields.
 * initCloudGameDeviceInfo may switch clientType, but initSDKInfo later reassigns it from config,
 * so the cloud type survives only if set afterwards. Most accessors prefer a non-empty value that
 * the caller put in callerInfo over the config-derived one.
 */
package com.landaren.combo.info

import android.content.Context
import android.content.pm.ActivityInfo

import com.torvinor.support.base.utils.DeviceUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.config.EnvConfig
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.extern.ExternModulesManager
import com.landaren.combo.utils.PackageAreaEnvUtils
import com.landaren.platform.utilities.XDeviceUtils

import java.net.URLEncoder
import java.util.Locale

/**
 * 整理设备和SDK信息，包括：
 * 1. 集成方设定的 callerInfo
 * 2. 渠道信息
 * 3. 设备信息
 * 等
 */
object SDKInfo {

    /**
     * Client type codes; isCloudGame matches only the first, while the two third-party cloud codes
     * change device id selection.
     */
    const val CLIENT_MIHOYO_CLOUD = 8
    const val CLIENT_ANDROID = 2

    // 抖音 云游戏
    const val CLIENT_DOUYIN_CLOUD_ANDROID = 28
    const val CLIENT_DOUYIN_CLOUD_IOS = 27

    /**
     * Assigned only in initSDKInfo; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var game: String

    /**
     * The getter is renamed so getEnvInfo below can exist; reads before initSDKInfo or an update
     * method throw.
     */
    @get:JvmName("envInfoValue")
    lateinit var envInfo: EnvInfo
        private set

    // 是否支持年龄验证
    var supportAgeGate: Boolean = false

    /**
     * 业务方传入的通用信息
     */
    @get:JvmName("callerInfoValue")
    val callerInfo = CallerInfo(
            "",
            "",
            "",
            "",
            if (ConfigCenter.currentConfig().isOversea()) "en" else "zh-cn",
            "",
            ""
    )

    /**
     * Set by initSDKInfo from the "client_type" config and by initCloudGameDeviceInfo for cloud
     * clients.
     */
    @get:JvmName("clientTypeValue")
    var clientType = CLIENT_ANDROID
        private set

    @get:JvmName("channelIdValue")
    var channelId = 1
        private set

    /**
     * A value of 1 means unset, in which case subChannelId() substitutes the package-area id.
     */
    private var subChannelId = 1

    var channelVersion = ""
        private set

    @get:JvmName("comboVersionValue")
    var comboVersion = "0.0.0"
        private set

    private var gameBiz = ""

    private var domainPrefix = ""

    private var deviceId = ""

    /**
     * Overwritten from the combo_sdk_area string resource; "os" makes the official channel id 0.
     */
    private var currentPackageArea = "cn"

    var portePlatformVersion: String? = null
        private set

    var payPlatformVersion: String? = null
        private set

    var cloudGameDeviceInfo: ThirdPartyCloudGameDeviceInfo? = null
        private set

    // 横竖屏
    var orientation: Int = 0
        private set

    /**
     * A non-numeric extension makes toInt throw; it is printed here and the default 1 stays.
     */
    init {
        try {
            val config = ConfigCenter.runtimeConfig()
            subChannelId = config.extensionValue("sub_channel_id")?.toInt() ?: 1
        } catch (it: Exception) {
            it.printStackTrace()
        }
    }

    fun initSDKInfo(context: Context) {

        val defaultEnvConfig = PackageAreaEnvUtils.getDefaultConfigEnv(context)

        val envConfig = ConfigCenter.loadConfig(defaultEnvConfig)

        val config = ConfigCenter.runtimeConfig()
        comboVersion = "2.37.1"
        payPlatformVersion = ComboInternal.payPlatformInternal()?.payPlatformVersion
        portePlatformVersion = ComboInternal.passportPlatformInternal()?.portePlatformVersion
        // Unlike the init block, a non-numeric value here throws out of initSDKInfo.
        channelId = config.extensionValue("channel_id")?.toInt() ?: 1
        ExternModulesManager.getComboExternContext()?.channelId = channelId
        domainPrefix = envConfig.domainPrefix ?: ""
        gameBiz = envConfig.gameBiz
        orientation = if (envConfig.horizontal) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Replaces any cloud client type set earlier by initCloudGameDeviceInfo.
        clientType = config.load("client_type")?.toInt() ?: CLIENT_ANDROID
        subChannelId = config.extensionValue("sub_channel_id")?.toInt() ?: 1
        // Must follow the clientType assignment, since initDeviceId branches on it.
        initDeviceId(context)
        game = ConfigCenter.runtimeConfig().game()
        channelVersion = ConfigCenter.runtimeConfig().extensionValue("channel_version") ?: comboVersion
        envInfo = envConfig.toEnvInfo()

        try {
            // A missing resource gives id 0, getString then throws, and the area stays "cn".
            val id = context.resources.getIdentifier("combo_sdk_area", "string",
                    context.packageName.toString())
            currentPackageArea = context.resources.getString(id)
        } catch (it: Exception) {
            it.printStackTrace()
        }
    }

    /**
     * 设置 DeviceID
     */
    fun initDeviceId(context: Context) {
        deviceId =
                if (clientType == CLIENT_DOUYIN_CLOUD_ANDROID || clientType == CLIENT_DOUYIN_CLOUD_IOS) {
                    // For the two third-party cloud types the cloud info's did wins; with no info
                    // or a null did the local device id is used.
                    cloudGameDeviceInfo?.did
                            ?: DeviceUtils.getDeviceID(context.applicationContext)
                } else {
                    DeviceUtils.getDeviceID(context.applicationContext)
                }
    }

    fun initCloudGameDeviceInfo(info: ThirdPartyCloudGameDeviceInfo?) {
        // Null input is ignored and keeps any previously stored info.
        info ?: return
        this.cloudGameDeviceInfo = info
        val osType = info.osType
        // The unknown variant is treated as the Android cloud type; other os types leave
        // clientType unchanged.
        when {
            osType == ThirdPartyCloudClientType.DOUYIN_ANDROID.typeStr || osType ==
                    ThirdPartyCloudClientType.DOUYIN_UNKNOWN.typeStr
            -> {
                this.clientType = CLIENT_DOUYIN_CLOUD_ANDROID
            }
            osType == ThirdPartyCloudClientType.DOUYIN_IOS.typeStr -> {
                this.clientType = CLIENT_DOUYIN_CLOUD_IOS
            }
        }

        info.osType?.let {
            XDeviceUtils.setDeviceName(it)
        }
        val oaid = info.oaid
        oaid?.let {
            ComboInternal.oaidInternal()?.setOAID(it)
        }
    }

    /**
     * 判断是否为云游戏子渠道
     */
    fun isCloudSubChannel(): Boolean = channelId == 1 && subChannelId() == 9

    /**
     * A non-empty caller gameVersion wins; otherwise the package versionName, with "" on a null
     * name or lookup failure.
     */
    fun getGameVersion(context: Context): String {
        val gameVersion = callerInfo.gameVersion

        if (gameVersion.isEmpty()) {
            return try {
                val packageName = context.packageName
                val packageInfo = context.packageManager.getPackageInfo(packageName, 0)

                packageInfo.versionName ?: ""
            } catch (tr: Exception) {
                ""
            }
        } else {
            return gameVersion
        }
    }

    /**
     * 更新envInfo
     * @param env 环境标识
     */
    fun updateWithEnv(env: Int) {
        // The game biz comes from the loaded config and is copied into callerInfo, so gameBiz()
        // returns it.
        val envConfig = ConfigCenter.loadConfig(env)
        callerInfo.gameBiz = envConfig.gameBiz
        envInfo = envConfig.toEnvInfo()
    }

    /**
     * 更新envInfo
     * @param env 环境标识
     * @param gameBiz 业务标识
     */
    fun updateWithEnvAndGameBiz(env: Int, gameBiz: String) {
        // Stored in callerInfo so gameBiz() prefers it over the value read in initSDKInfo.
        callerInfo.gameBiz = gameBiz
        envInfo = envInfoByEnvAndGameBiz(env, gameBiz)
    }

    fun envInfoByEnvAndGameBiz(env: Int, gameBiz: String): EnvInfo {
        return ConfigCenter.loadConfig(env, gameBiz).toEnvInfo()
    }

    fun targetGame(): String = priorityValue(callerInfo.game, game)

    // 业务方优先
    fun deviceId(): String {
        // The single-argument encode uses the platform default charset; for example "a b" becomes
        // "a+b".
        return URLEncoder.encode(priorityValue(callerInfo.deviceId, deviceId))
    }

    fun domainPrefix(): String = priorityValue(callerInfo.domainPrefix, domainPrefix)

    fun gameBiz(): String = priorityValue(callerInfo.gameBiz, gameBiz)

    fun game(): String = priorityValue(callerInfo.game, game)

    fun isCloudGame() = clientType == CLIENT_MIHOYO_CLOUD

    /**
     * For example, a configured 1 in an "os" package gives 0, while a configured 9 gives 9.
     */
    fun subChannelId() = if (subChannelId == 1) officialPackageChannelId() else subChannelId

    fun countryCode(): String {
        // Returns a three-letter code such as "CHN", or "" when the default locale has no country.
        return Locale.getDefault().isO3Country
    }

    private fun officialPackageChannelId(): Int {
        return if ("os" == currentPackageArea) {
            0
        } else {
            1
        }
    }

    /**
     * Only env, appId and appKey are carried over.
     */
    private fun EnvConfig.toEnvInfo(): EnvInfo = EnvInfo(env, appId, appKey)

    // 首选的值为空，则采用次选的值
    private fun <T> priorityValue(first: T, second: T, accept: (T) -> Boolean = { it != null && it != "" }): T {
        // The default test rejects null and ""; priorityValue("", "abc") gives "abc". For
        // non-String types only null is rejected.
        return if (accept(first)) {
            first
        } else {
            second
        }
    }

    // 是否为 nap 业务
    fun isNap() = gameBiz().lowercase(Locale.ROOT).run {
        // Case-insensitive: a game biz "NAP_cn" lowercases to "nap_cn" and returns true.
        if (isEmpty()) {
            false
        } else {
            this.startsWith("nap_")
        }
    }

    // Java-style getters, as most callers use them (the properties' own getters are renamed).
    fun getEnvInfo(): EnvInfo = envInfo
    /**
     * These return the backing properties directly, so they share their lateinit and default
     * behaviour.
     */
    fun getCallerInfo(): CallerInfo = callerInfo
    fun getClientType(): Int = clientType
    fun getChannelId(): Int = channelId
    fun getComboVersion(): String = comboVersion
}
