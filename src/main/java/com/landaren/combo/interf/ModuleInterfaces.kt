package com.landaren.combo.interf

/**
 * Timing of the game's calls (init, login, ...): each action starts, then ends with an optional
 * result tag and duration.
 */
interface IPerformanceModuleInternal {
    fun onActionStart(action: String, type: String)
    fun onActionEnd(action: String, result: String? = null, duration: Long = 0)
}

/** Install and purchase attribution. */
interface IAttributionInternal {
    fun setOnAttributionInit(listener: () -> Unit)
    fun updateProviderValue(key: String, value: String)
    fun reportOrder(order: Map<String, Any?>)
    fun reportPay(pay: Map<String, Any?>)
    fun onLogout()
}

/** Ad measurement. */
interface IAdReportInternal {
    /** The analytics app-instance id, waiting at most [timeoutSeconds]; null when none. */
    fun getFirebaseAppInstanceId(timeoutSeconds: Long): String?
    fun refreshBlacklistConfig(switch: Boolean?, version: String?)
    fun onLogout()
}

/** In-game notices (announcements). */
interface INoticeInternal {
    fun levelUp(params: String?)
    fun setServerID(serverId: String?)
}

/** Advertising id of the device. */
interface IOaidInternal {
    fun setOAID(oaid: String)
}

/** The passport platform module, as the framework sees it. */
interface IPassportPlatformInternal {
    val portePlatformVersion: String?
}

/** The pay platform module, as the framework sees it. */
interface IPayPlatformInternal {
    val payPlatformVersion: String?
}
