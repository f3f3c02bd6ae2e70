package com.landaren.platform.account.oversea.sdk.manager

/** Social sign-in providers; typeCode is the LoginType name sent as thirdparty_type. */
enum class ThirdPartyType(val loginType: LoginType) {
    GOOGLE(LoginType.GOOGLE),
    FACEBOOK(LoginType.FACEBOOK),
    TWITTER(LoginType.TWITTER);

    val typeCode: String get() = loginType.name
}
