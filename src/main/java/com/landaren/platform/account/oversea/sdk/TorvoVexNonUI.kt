package com.landaren.platform.account.oversea.sdk

import android.app.Application
import android.content.Context
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.SwitchStatusMap
import com.landaren.platform.account.oversea.sdk.internal.report.ReportWorker
import com.landaren.platform.account.oversea.sdk.internal.report.data.ReportEventRepository
import com.landaren.platform.account.oversea.sdk.internal.shared.network.AgeGateInterceptor
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.DeviceUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.TorvoVexActivityManager
import com.landaren.platform.account.oversea.sdk.manager.AccountManager
import com.landaren.platform.account.oversea.sdk.manager.AgeGateManager
import com.landaren.platform.account.oversea.sdk.manager.FeatureSwitchManager
import com.landaren.platform.account.oversea.sdk.manager.TokenManager
import com.landaren.platform.account.oversea.sdk.manager.callback.ExchangeTokenCallback

/**
 * Entry of the account SDK without UI, as the passport module uses it: init fills TorvoVexInfo from
 * the host's settings and starts the account store, the network interceptors, the report upload
 * and the feature switches.
 */
object TorvoVexNonUI {

    /** The server addresses; each must end in "/". */
    data class Urls(val apiUrl: String, val boxUrl: String, val staticConfigUrl: String, val dataUploadUrl: String, val webUrl: String)

    private var initialized = false

    fun init(
        context: Context,
        urls: Urls,
        appId: String,
        appVersion: String,
        gameBiz: String,
        languageCode: String,
        env: String,
        product: TorvoVexProducts = TorvoVexProducts.DEFAULT,
        lifecycleId: String = "",
        theme: WebviewTheme = WebviewTheme.LIGHT,
    ) {
        val app = context.applicationContext ?: context
        TorvoVexInfo.applicationContext = app
        TorvoVexInfo.apiUrl = urls.apiUrl
        TorvoVexInfo.boxUrl = urls.boxUrl
        TorvoVexInfo.staticConfigUrl = urls.staticConfigUrl
        TorvoVexInfo.dataUploadUrl = urls.dataUploadUrl
        TorvoVexInfo.webUrl = urls.webUrl
        TorvoVexInfo.webviewTheme = theme
        TorvoVexInfo.appId = appId
        TorvoVexInfo.appVersion = appVersion
        TorvoVexInfo.gameBiz = gameBiz
        TorvoVexInfo.languageCode = languageCode
        TorvoVexInfo.env = env
        TorvoVexInfo.product = product
        TorvoVexInfo.lifecycleId = lifecycleId
        TorvoVexInfo.packageName = app.packageName
        TorvoVexInfo.deviceID = DeviceUtils.getDeviceID(app)
        TorvoVexInfo.deviceFP = DeviceUtils.getDeviceFP()
        TorvoVexInfo.deviceModel = DeviceUtils.getDeviceModel()
        TorvoVexInfo.deviceName = DeviceUtils.getDeviceName(app)
        TorvoVexInfo.deviceOs = DeviceUtils.getDeviceVersion()
        TorvoVexInfo.refreshCommonHeader()
        if (!initialized) {
            // The interceptor reads apiUrl when it is built, so it comes after the URLs are set.
            HttpUtils.addInterceptor(AgeGateInterceptor())
            (app as? Application)?.let { TorvoVexActivityManager.init(it) }
            initialized = true
        }
        AccountManager.init(app)
        AgeGateManager.initLrsagForHYL()
        ReportEventRepository.init(app)
        ReportWorker.init()
        FeatureSwitchManager.init(product)
    }

    /** The feature switches: the last fetched ones, else the bundled defaults. */
    val featureSwitch: SwitchStatusMap
        get() = FeatureSwitchManager.get()

    /** Exchanges the current SToken for the token types given (1 S, 2 L, 4 C). */
    fun exchangeTokens(dstTokenTypes: List<Int>, callback: ExchangeTokenCallback) =
        TokenManager.getBySToken(dstTokenTypes, callback)
}
