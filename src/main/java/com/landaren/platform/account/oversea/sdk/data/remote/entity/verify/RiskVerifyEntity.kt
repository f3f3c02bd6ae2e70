package com.landaren.platform.account.oversea.sdk.data.remote.entity.verify

import com.google.gson.annotations.SerializedName

/** The x-rpc-verify header: verify_str holds a second JSON document (VerifyStrEntity). */
data class RiskVerifyEntity(
    @SerializedName("verify_str") val verifyStr: String?,
) {
    /** ticket of the verification; verifyType 1 = page verify by the caller, 2 = captcha in the SDK. */
    data class VerifyStrEntity(
        @SerializedName("ticket") val ticket: String?,
        @SerializedName("verifyType") val verifyType: Int?,
    )
}
