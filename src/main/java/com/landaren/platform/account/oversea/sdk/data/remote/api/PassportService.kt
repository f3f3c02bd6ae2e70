/*
 * Builds the passport API services from HttpUtils.create against TorvoVexInfo.apiUrl. When
 * creation yields null, each function logs the caller's location and reports
 * AccountSystemException -20002, yet still returns null, so callers must check the result.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.IPassportTokenCallback

/**
 * The callback is optional; without it a null service is only logged.
 */
internal fun getPassportApiService(location: String, callback: ((AccountException) -> Unit)? = null): PassportApi? {
    val service = HttpUtils.create(PassportApi::class.java, TorvoVexInfo.apiUrl)
    if (service == null) {
        LogUtils.e("service is null in $location", where = "torvoVexNonUI/service/null", module = Module.API)
        callback?.invoke(AccountSystemException(-20002, "sign in api service is null"))
    }

    return service
}

/**
 * Here the callback is required, so by the time null is returned the failure has already gone to
 * onFailure.
 */
internal fun getPassportTokenService(callback: IPassportTokenCallback, location: String): PassportToken? {
    val service = HttpUtils.create(PassportToken::class.java, TorvoVexInfo.apiUrl)
    if (service == null) {
        LogUtils.e("service is null in $location", where = "torvoVexNonUI/service/null", module = Module.API)
        callback.onFailure(AccountSystemException(-20002, "sign in api service is null"))
    }

    return service
}
