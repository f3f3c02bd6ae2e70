package com.dalvivex.sdk.platform.module.login

import org.json.JSONObject

/**
 * What a finished login hands to the channel: the account's uid and token, whether it is a
 * guest, its country, whether it was just registered and the login type (password, guest, a
 * provider, ...).
 */
class LoginCallbackParams @JvmOverloads constructor(
    val uid: String?,
    val token: String?,
    val isGuest: Boolean,
    val country: String?,
    val isNewRegister: Boolean = false,
    val loginType: String = ""
) {
    fun toJson(): String = JSONObject()
        .put("uid", uid ?: "")
        .put("token", token ?: "")
        .put("guest", isGuest)
        .put("country", country ?: "")
        .put("is_new_register", isNewRegister)
        .put("login_type", loginType)
        .toString()
}
