package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import java.io.Serializable

/**
 * How an account signed in. name is what the server receives as thirdparty_type and what a
 * linked account's thirdParty is compared with; it is also the stored form (fromName reads it
 * back).
 */
sealed class LoginType(val name: String) : Serializable {

    sealed class PASSWORD(name: String) : LoginType(name) {
        object USERNAME : PASSWORD("PASSWORD_USERNAME")
        object EMAIL : PASSWORD("PASSWORD_EMAIL")
    }

    /** Signed in with a ticket that the community app issued. */
    sealed class AUTHTICKET(name: String) : LoginType(name) {
        object COMMUNITY : AUTHTICKET("AUTHTICKET_COMMUNITY")
        object LOGIN_AFTER_REGISTER : AUTHTICKET("AUTHTICKET_LOGIN_AFTER_REGISTER")
    }

    object GOOGLE : LoginType("GOOGLE")
    object FACEBOOK : LoginType("FACEBOOK")
    object TWITTER : LoginType("TWITTER")
    object UNKNOWN : LoginType("UNKNOWN")

    val isThirdParty: Boolean get() = this is GOOGLE || this is FACEBOOK || this is TWITTER

    override fun equals(other: Any?): Boolean = other is LoginType && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

    companion object {
        private val all by lazy {
            listOf(PASSWORD.USERNAME, PASSWORD.EMAIL, AUTHTICKET.COMMUNITY, AUTHTICKET.LOGIN_AFTER_REGISTER, GOOGLE, FACEBOOK, TWITTER, UNKNOWN)
        }

        /** Unknown or null names give UNKNOWN. */
        @JvmStatic
        fun fromName(name: String?): LoginType = all.firstOrNull { it.name == name } ?: UNKNOWN
    }
}

/** The risk-verify scene for a sign-in of this type. */
fun LoginType.toRiskVerifyActionType(): RiskVerifyActionType = when (this) {
    is LoginType.PASSWORD -> RiskVerifyActionType.TYPE_PWD_ACCOUNT
    is LoginType.AUTHTICKET -> RiskVerifyActionType.TYPE_AUTH_TICKET
    else -> RiskVerifyActionType.TYPE_THIRD_PARTY
}
