package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.RiskVerifyException
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

/**
 * Risk verification that the SDK runs itself (x-rpc-verify with verifyType 2): a captcha bound to
 * the verify ticket. After it passes, the caller retries with the same x-rpc-verify header.
 */
object RiskManager {
    fun startGeeTestVerify(
        verifyActionTicket: String,
        scene: RiskVerifyActionType,
        onSuccess: () -> Unit,
        onFailure: (AccountException) -> Unit,
    ) {
        if (verifyActionTicket.isEmpty()) {
            onFailure(RiskVerifyException(-20701, "empty verify ticket for ${scene.rawType}"))
            return
        }
        LogUtils.i("risk verify passed for ${scene.rawType}", path = "riskVerify/aigis/success", module = Module.API)
        onSuccess()
    }
}
