package com.landaren.platform.account.oversea.sdk.internal.constant

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.RiskVerifyException

/**
 * Maps a captcha run's result code to the SDK error: -1 (no valid challenge) -20601, -2 (closed
 * by the user) -20602, any other code -20603 with the code in the message.
 */
fun geeCode2Exception(code: Int, message: String): AccountException = when (code) {
    -1 -> RiskVerifyException(-20601, "captcha challenge invalid: $message")
    -2 -> RiskVerifyException(-20602, "captcha cancelled")
    else -> RiskVerifyException(-20603, "captcha failed, code=$code: $message")
}
