/*
 * Stored forms of an account and of the sign-in history, written and read with Gson under the
 * names given in @SerializedName. A SignInHistoryEntity holds a list of items. Each item wraps one
 * LocalAccountEntity with its last sign-in time and a third-party flag, and each account nests its
 * linked accounts as LocalLinkEntity. The keys are part of data already stored, so renaming one
 * leaves values written earlier unread. LocalLinkEntity keeps its platform under "third_party",
 * while the server's LinkEntity uses "thirdparty", so stored JSON and reply JSON cannot be parsed
 * as each other.
 */
package com.landaren.platform.account.oversea.sdk.data.local.entity

import com.google.gson.annotations.SerializedName

/** Stored form of one linked third-party account. */
data class LocalLinkEntity(
    @SerializedName("third_party") val thirdParty: String?,
    @SerializedName("union_id") val unionId: String?,
    @SerializedName("nickname") val nickname: String?,
)

/** Stored form of an Account (JSON in the account preferences); tokens are kept as raw strings. */
data class LocalAccountEntity(
    @SerializedName("mid") val mid: String?,
    @SerializedName("aid") val aid: String?,
    @SerializedName("account_name") val accountName: String?,
    @SerializedName("area_code") val areaCode: String?,
    @SerializedName("mobile") val mobile: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("links") val links: List<LocalLinkEntity>?,
    @SerializedName("country") val country: String?,
    @SerializedName("stoken") val sToken: String?,
    @SerializedName("ctoken") val cToken: String?,
    @SerializedName("ltoken") val lToken: String?,
    @SerializedName("login_type") val loginType: String?,
    @SerializedName("third_name") val thirdName: String?,
    @SerializedName("game_token") val gameToken: String?,
    @SerializedName("third_party_token") val thirdPartyToken: String?,
    @SerializedName("third_party_sign_in_time") val thirdPartySignInTime: Long?,
    @SerializedName("email_bind_ticket") val emailBindTicket: String?,
)

/** One stored sign-in history entry. */
data class SignInHistoryItemEntity(
    @SerializedName("account") val account: LocalAccountEntity?,
    @SerializedName("last_sign_in_time") val lastSignInTime: Long,
    @SerializedName("is_third_party") val isThirdParty: Boolean,
)

/** The stored sign-in history. */
data class SignInHistoryEntity(
    @SerializedName("data") val data: List<SignInHistoryItemEntity>?,
) {
    companion object {
        /**
         * Its data is an empty list rather than null, so it stands for a history with no entries.
         */
        fun empty() = SignInHistoryEntity(emptyList())
    }
}
