package com.landaren.platform.account.oversea.sdk

import android.content.Context

/**
 * Settings of the account SDK for the process: server base URLs (each ending in "/"), device and
 * app facts and the common request headers. TorvoVexNonUI.init fills them from the host's
 * settings. Callers read some values both as properties and through Java-style getters, so those
 * getters carry other JVM names.
 */
object TorvoVexInfo {
    @get:JvmName("applicationContextValue")
    var applicationContext: Context? = null

    @get:JvmName("apiUrlValue")
    var apiUrl: String = ""
    var boxUrl: String = ""
    var staticConfigUrl: String = ""
    var dataUploadUrl: String = ""

    /** Base of the account web pages. */
    var webUrl: String = ""
    var webviewTheme: WebviewTheme = WebviewTheme.LIGHT
    var httpTimeoutMillis: Int = 10000
    var maxHistoryCount: Int = 10

    var appId: String = ""
    var appVersion: String = ""
    var gameBiz: String = ""
    var packageName: String = ""
    var languageCode: String = "en"

    /** Environment number as text, e.g. "2" for production. */
    var env: String = "2"
    var deviceID: String = ""
    var sourceDeviceId: String = ""
    var deviceFP: String = ""
    var deviceName: String = ""
    var deviceModel: String = ""
    var deviceOs: String = ""
    var lifecycleId: String = ""

    var product: TorvoVexProducts = TorvoVexProducts.DEFAULT

    @get:JvmName("torvoVexDialogValue")
    var torvoVexDialog: ITorvoVexDialog? = null

    /** Headers sent with every passport request; rebuilt by refreshCommonHeader. */
    var requestCommonHeader: Map<String, String> = emptyMap()
        private set

    fun getApiUrl(): String = apiUrl

    fun getApplicationContext(): Context? = applicationContext

    fun getTorvoVexDialog(): ITorvoVexDialog? = torvoVexDialog

    /** Rebuilds the x-rpc-* headers from the current values. */
    fun refreshCommonHeader() {
        requestCommonHeader = mapOf(
            "x-rpc-language" to languageCode,
            "x-rpc-app_id" to appId,
            "x-rpc-app_version" to appVersion,
            "x-rpc-sdk_version" to "2.1.0",
            "x-rpc-game_biz" to gameBiz,
            "x-rpc-client_type" to "2",
            "x-rpc-device_id" to deviceID,
            "x-rpc-device_fp" to deviceFP,
            "x-rpc-device_name" to deviceName,
            "x-rpc-device_model" to deviceModel,
            "x-rpc-device_os" to deviceOs,
            "x-rpc-lifecycle_id" to lifecycleId,
            "x-rpc-package_name" to packageName,
        )
    }
}
