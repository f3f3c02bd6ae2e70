package com.dalvivex.sdk.platform.module.login

/** The login-method picker's logic ("Login.SocialLogin"): guest and provider logins. */
open class SocialLoginPresenter :
    FlexibleLoginPresenter<SocialLoginPresenter, FlexibleLoginModel>(INTERFACE_ID, FlexibleLoginModel()) {
    companion object {
        const val INTERFACE_ID = "Login.SocialLogin"
    }
}
