/*
 * Holds the parameters for a captcha challenge and decides whether they are usable.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity.verify

import com.google.gson.annotations.SerializedName

internal data class AigisData(
    @SerializedName("gt") val gt: String?,
    @SerializedName("new_captcha") val newCaptcha: Int,
    @SerializedName("challenge") val challenge: String?,
    @SerializedName("success") val success: Int,
    @SerializedName("use_v4") val useV4: Boolean,
    @SerializedName("risk_type") val riskType: String?,
) {
    fun isValidAigisData(): Boolean {
        // For example, gt set with useV4 true and riskType empty is invalid, even if challenge is
        // set.
        return !gt.isNullOrEmpty() && 
                if (useV4) {
                    !riskType.isNullOrEmpty()
                } else {
                    !challenge.isNullOrEmpty()
                }
    }
}
