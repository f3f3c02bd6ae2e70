/*
 * Builds the verifier API service with the same null handling as the passport service factories.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils

/**
 * Returns null after logging and, if a callback was given, reporting AccountSystemException -20002
 * when HttpUtils.create yields no service.
 */
internal fun getVerifierApiService(location: String, callback: ((AccountException) -> Unit)? = null): VerifierApi? {
    val service = HttpUtils.create(VerifierApi::class.java, TorvoVexInfo.apiUrl)
    if (service == null) {
        LogUtils.e("service is null in $location", where = "torvoVexNonUI/service/null", module = Module.API)
        callback?.invoke(AccountSystemException(-20002, "sign in api service is null"))
    }

    return service
}
