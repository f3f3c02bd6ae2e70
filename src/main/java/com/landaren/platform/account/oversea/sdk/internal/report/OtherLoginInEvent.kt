package com.landaren.platform.account.oversea.sdk.internal.report

import com.landaren.platform.account.oversea.sdk.manager.LoginType

/** The sign-in method named in "other login" report events. */
enum class OtherLoginInEvent(val value: String) {
    GOOGLE("google"),
    FACEBOOK("facebook"),
    TWITTER("twitter"),
    AUTH_TICKET("auth_ticket"),
    UNKNOWN("unknown");

    companion object {
        @JvmStatic
        fun fromLoginType(loginType: LoginType): OtherLoginInEvent = when (loginType) {
            LoginType.GOOGLE -> GOOGLE
            LoginType.FACEBOOK -> FACEBOOK
            LoginType.TWITTER -> TWITTER
            is LoginType.AUTHTICKET -> AUTH_TICKET
            else -> UNKNOWN
        }

        /** typeCode is a ThirdPartyType.typeCode (a LoginType name). */
        @JvmStatic
        fun fromThirdPartyType(typeCode: String): OtherLoginInEvent = fromLoginType(LoginType.fromName(typeCode))
    }
}
