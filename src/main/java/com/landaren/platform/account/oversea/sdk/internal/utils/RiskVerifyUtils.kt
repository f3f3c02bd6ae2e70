/*
 * Decodes risk verification JSON in two stages, parsing the outer object and then its verifyStr
 * string again. Empty input, missing fields or any exception give null, and exceptions are logged
 * as warnings.
 */
package com.landaren.platform.account.oversea.sdk.internal.utils

import com.landaren.platform.account.oversea.sdk.data.remote.entity.verify.RiskVerifyEntity
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.GsonUtils

object RiskVerifyUtils {

    fun getRiskVerifyStrEntity(verifyJson: String?): RiskVerifyEntity.VerifyStrEntity? {
        if (verifyJson.isNullOrEmpty()) {
            return null
        }
        return try {
            // verifyStr holds JSON text, so it needs a second toBean call; if the outer result or
            // verifyStr is null, let is skipped and null is returned.
            GsonUtils.toBean(verifyJson, RiskVerifyEntity::class.java)?.verifyStr?.let {
                GsonUtils.toBean(
                    it,
                    RiskVerifyEntity.VerifyStrEntity::class.java
                )
            }
        } catch (e: Exception) {
            LogUtils.w(
                e.message ?: "risk verify header json invalid",
                logTag = "riskVerify/newDevice/inputFormatError",
                module = Module.API,
            )
            null
        }
    }

}
