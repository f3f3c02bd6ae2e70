package com.landaren.combo.framework

import com.landaren.combo.interf.IAccountModuleInternal
import com.landaren.combo.interf.IAdReportInternal
import com.landaren.combo.interf.IAttributionInternal
import com.landaren.combo.interf.INoticeInternal
import com.landaren.combo.interf.IOaidInternal
import com.landaren.combo.interf.IPassportPlatformInternal
import com.landaren.combo.interf.IPayPlatformInternal
import com.landaren.combo.interf.IPerformanceModuleInternal
import com.landaren.combo.interf.IUAModule
import com.landaren.combo.interf.IWebViewModuleInternal

/**
 * How one module reaches its siblings. Each holder is filled by the start with the module this
 * project has; a module the project does not ship stays null, and callers skip it (`?.`).
 */
object ComboInternal {

    /** Framework-wide display facts. */
    class ComboInfo {
        @Volatile
        var webviewAnimationEnable: Boolean = true
    }

    private val info = ComboInfo()

    @Volatile var accountChannel: IAccountModuleInternal? = null
    @Volatile var passportPlatform: IPassportPlatformInternal? = null
    @Volatile var payPlatform: IPayPlatformInternal? = null
    @Volatile var ua: IUAModule? = null
    @Volatile var performance: IPerformanceModuleInternal? = null
    @Volatile var attribution: IAttributionInternal? = null
    @Volatile var adReport: IAdReportInternal? = null
    @Volatile var notice: INoticeInternal? = null
    @Volatile var oaid: IOaidInternal? = null
    @Volatile var webView: IWebViewModuleInternal? = null

    fun info(): ComboInfo = info

    /** The account channel; the start registers it before any module asks. */
    fun accountChannelInternal(): IAccountModuleInternal =
        accountChannel ?: throw IllegalStateException("account channel not registered yet")

    fun passportPlatformInternal(): IPassportPlatformInternal? = passportPlatform

    fun payPlatformInternal(): IPayPlatformInternal? = payPlatform

    fun uaInternal(): IUAModule? = ua

    fun performanceModule(): IPerformanceModuleInternal? = performance

    fun attributionInternal(): IAttributionInternal? = attribution

    fun adReportInternal(): IAdReportInternal? = adReport

    fun noticeInternal(): INoticeInternal? = notice

    fun oaidInternal(): IOaidInternal? = oaid

    fun webViewInternal(): IWebViewModuleInternal? = webView
}
