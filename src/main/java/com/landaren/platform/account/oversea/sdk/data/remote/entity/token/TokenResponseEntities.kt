package com.landaren.platform.account.oversea.sdk.data.remote.entity.token

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.TokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.UserInfoEntity

/** Reply of getBySToken and getByGameToken: the account and the tokens asked for. */
data class GetByOldTokenEntity(
    @SerializedName("user_info") val userInfo: UserInfoEntity?,
    @SerializedName("tokens") val tokens: List<TokenEntity>?,
)

/** Reply of verifySToken: possibly a renewed SToken and the account. */
data class VerifySTokenEntity(
    @SerializedName("tokens") val tokens: List<TokenEntity>?,
    @SerializedName("user_info") val userInfo: UserInfoEntity?,
)

/** Reply of getActionTicketBySToken. */
data class GetActionTicketBySTokenEntity(
    @SerializedName("ticket") val ticket: String?,
    @SerializedName("user_info") val userInfo: Map<String, Any?>?,
)
