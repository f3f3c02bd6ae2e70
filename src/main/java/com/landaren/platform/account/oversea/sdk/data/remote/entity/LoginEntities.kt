package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.TokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.UserInfoEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.getAccount
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/**
 * The data of a passport sign-in reply: the account and its tokens, or the ticket of the step the
 * account must take first (reactivate a deleted-pending account, bind an email, bind a third-party
 * account).
 */
open class LoginResultEntity(
    @SerializedName("user_info") val userInfo: UserInfoEntity? = null,
    @SerializedName("tokens") val tokens: List<TokenEntity>? = null,
    @SerializedName("reactivate_action_ticket") val reactivateActionTicket: String? = null,
    @SerializedName("bind_email_action_ticket") val bindEmailActionTicket: String? = null,
    @SerializedName("bind_thirdparty_action_ticket") val bindThirdPartyActionTicket: String? = null,
    @SerializedName("action_type") val actionType: String? = null,
) {
    fun needReactive() = !reactivateActionTicket.isNullOrEmpty()
    fun needBindEmail() = !bindEmailActionTicket.isNullOrEmpty()
    fun needBindThirdParty() = !bindThirdPartyActionTicket.isNullOrEmpty()

    /** null when the reply has no account (user info with a mid). */
    fun toAccount(loginType: LoginType, thirdPartyToken: String? = null, thirdPartySignInTime: Long? = null): Account? {
        val byType = tokens?.associateBy { it.tokenType }
        return getAccount(
            userInfo,
            sTokenEntity = byType?.get(1),
            cTokenEntity = byType?.get(4),
            lTokenEntity = byType?.get(2),
            loginType = loginType,
            thirdPartyToken = thirdPartyToken,
            thirdPartySignInTime = thirdPartySignInTime,
            bindEmailTicket = bindEmailActionTicket,
        )
    }
}

/** Reply data of appLoginByPassword. */
class AppLoginByPasswordEntity : LoginResultEntity()

/** Reply data of appLoginByThirdParty; actionType "regist_by_third_party" marks a new account. */
class AppLoginByThirdPartyEntity : LoginResultEntity()

/** Reply data of appLoginByAuthTicket. */
class AppLoginByAuthTicketEntity : LoginResultEntity()

/** Reply data of registerByThirdParty. */
class RegisterByThirdPartyEntity : LoginResultEntity()

/** Reply data of bindThirdPartyBySToken. */
class BindThirdPartyBySTokenEntity : LoginResultEntity()

/** The email side of a third-party bind ticket. */
data class BindThirdPartyExtEntity(
    @SerializedName("third_party_email_bounded") val thirdPartyEmailBounded: Boolean? = null,
    @SerializedName("third_party_email") val thirdPartyEmail: String? = null,
)

/** Reply data of getActionTicketInfo. */
data class GetActionTicketInfoEntity(
    @SerializedName("bind_thirdparty_ext") val bindThirdPartyExt: BindThirdPartyExtEntity? = null,
)

/** Reply data of createAuthTicketBySToken: a ticket another app signs in with. */
data class CreateAuthTicketEntity(
    @SerializedName("auth_ticket") val authTicket: String = "",
    @SerializedName("user_info") val userInfoEntity: UserInfoEntity? = null,
)

/** Reply data of the passport getConfig. */
data class GetConfigEntity(
    @SerializedName("is_age_gate_enabled") val isAgeGateEnabled: Boolean = false,
)

/** Reply data of getCrossTokenUrlBySToken. */
data class GetCrossTokenUrlBySTokenEntity(
    @SerializedName("url") val url: String? = null,
)

/**
 * An age ticket: status 1 birthday required, 2 birthday allowed, 3 parent required, 4 parent
 * pending, 10 register not allowed, 11 register with email; emailCooldown in seconds.
 */
data class AgeTicketEntity(
    @SerializedName("ticket_id") val ticketId: String? = null,
    @SerializedName("parent_email") val parentEmail: String? = null,
    @SerializedName("email_cooldown") val emailCooldown: Int = 0,
    @SerializedName("parent_email_uneditable") val parentEmailUnEditable: String? = null,
    @SerializedName("status") val status: String? = null,
)
