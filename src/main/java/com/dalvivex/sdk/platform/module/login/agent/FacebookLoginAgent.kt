package com.dalvivex.sdk.platform.module.login.agent

/** Sign-in with the social network's account. */
class FacebookLoginAgent private constructor() : LoginAgent("fb") {
    companion object {
        private val instance = FacebookLoginAgent()

        @JvmStatic
        fun getInstance(): FacebookLoginAgent = instance
    }
}
