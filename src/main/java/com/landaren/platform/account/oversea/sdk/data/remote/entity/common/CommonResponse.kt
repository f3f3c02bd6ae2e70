package com.landaren.platform.account.oversea.sdk.data.remote.entity.common

import com.google.gson.annotations.SerializedName

/**
 * The passport servers' reply envelope {retcode, message, data}. The predicates name the retcodes
 * that ask the client for more than a plain failure; RetCode lists them.
 */
data class CommonResponse<T>(
    @SerializedName("retcode") val retCode: Int,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: T?,
) {
    fun isSuccess() = retCode == RetCode.SUCCESS
    fun needCaptcha() = retCode == RetCode.NEED_CAPTCHA
    fun needRiskVerifyNewDevice() = retCode == RetCode.RISK_VERIFY_NEW_DEVICE
    fun needRiskVerifyOtherReason() = retCode == RetCode.RISK_VERIFY_OTHER_REASON
    fun needVNRealname() = retCode == RetCode.NEED_VN_REALNAME
    fun needProtectiveBan() = retCode == RetCode.PROTECTIVE_BAN
    fun needAccountBan() = retCode == RetCode.ACCOUNT_BAN
    fun signInRiskRejected() = retCode == RetCode.SIGN_IN_RISK_REJECTED
    fun needStrongPassword() = retCode == RetCode.NEED_STRONG_PASSWORD
}

/** Retcodes of the passport servers that the SDK tells apart. */
object RetCode {
    const val SUCCESS = 0
    const val TOKEN_INVALID = -100
    const val ACTION_TICKET_INVALID = -3003
    const val NEED_CAPTCHA = -3101
    const val SIGN_IN_RISK_REJECTED = -3104
    const val TOKEN_EXPIRED = -3201
    const val PROTECTIVE_BAN = -3202
    const val TOKEN_REVOKED = -3203
    const val ACCOUNT_BAN = -3204
    const val WRONG_ACCOUNT_PASSWORD = -3208
    const val NEED_STRONG_PASSWORD = -3212
    const val NEED_SET_PASSWORD = -3213
    const val RISK_VERIFY_NEW_DEVICE = -3235
    const val RISK_VERIFY_OTHER_REASON = -3236
    const val NEED_VN_REALNAME = -3237
    const val NEED_AGE_VERIFY = -4206
    const val AGE_VERIFY_BAN = -4207
    const val NEED_AGE_VERIFY_ON_THIRD_PARTY_REGISTRATION = -4208
    const val AGE_GATE_INVALID_PAYLOAD = -4209
    const val AGE_GATE_INVALID_VERIFY = -4210
}

/** A token in a passport reply: tokenType 1 SToken, 2 LToken, 4 CToken. */
data class TokenEntity(
    @SerializedName("token_type") val tokenType: Int,
    @SerializedName("token") val token: String?,
)

/** A linked third-party account in a passport reply. */
data class LinkEntity(
    @SerializedName("thirdparty") val thirdParty: String?,
    @SerializedName("union_id") val unionId: String?,
    @SerializedName("nickname") val nickname: String?,
)

/** The account facts in a passport reply. */
data class UserInfoEntity(
    @SerializedName("mid") val mid: String?,
    @SerializedName("aid") val aid: String?,
    @SerializedName("account_name") val accountName: String?,
    @SerializedName("area_code") val areaCode: String?,
    @SerializedName("mobile") val mobile: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("country") val country: String?,
    @SerializedName("links") val links: List<LinkEntity>?,
)
