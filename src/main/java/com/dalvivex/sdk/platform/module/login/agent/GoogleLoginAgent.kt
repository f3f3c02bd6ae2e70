/*
 * Holds a single shared sign-in agent for provider "gl".
 */
package com.dalvivex.sdk.platform.module.login.agent

import android.content.Context

/** Sign-in with the app store's account. */
class GoogleLoginAgent private constructor() : LoginAgent("gl") {
    companion object {
        private val instance = GoogleLoginAgent()

        /**
         * The context is ignored; every call returns that same instance.
         */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun getInstance(context: Context?): GoogleLoginAgent = instance
    }
}
