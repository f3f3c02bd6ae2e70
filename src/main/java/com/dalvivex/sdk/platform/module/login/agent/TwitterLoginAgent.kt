package com.dalvivex.sdk.platform.module.login.agent

import android.content.Intent
import com.landaren.combo.config.ConfigCenter

/**
 * Sign-in with the micro-blog's account. Its token may come back through a web page: the page
 * parks it in [pendingIntent] ("twitter_token") and the login screen hands it to [notify] when it
 * resumes.
 */
class TwitterLoginAgent private constructor() : LoginAgent("tw") {

    @Volatile
    var pendingIntent: Intent? = null

    companion object {
        @JvmField
        val instance = TwitterLoginAgent()

        @JvmStatic
        fun getInstance(): TwitterLoginAgent = instance

        /** Whether the browser (OAuth 2) sign-in is used: the settings' "twitter_oauth_v2". */
        @JvmStatic
        fun isTwitterOAuthV2(): Boolean = ConfigCenter.runtimeConfig().load("twitter_oauth_v2") == "true"
    }
}
