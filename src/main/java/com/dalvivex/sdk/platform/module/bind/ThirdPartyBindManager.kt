package com.dalvivex.sdk.platform.module.bind

import android.app.Activity
import android.content.Intent
import com.dalvivex.sdk.platform.module.BaseActivity
import com.dalvivex.sdk.platform.module.login.agent.FacebookLoginAgent
import com.dalvivex.sdk.platform.module.login.agent.GoogleLoginAgent
import com.dalvivex.sdk.platform.module.login.agent.LoginAgent
import com.dalvivex.sdk.platform.module.login.agent.TwitterLoginAgent
import com.torvinor.openapi.ComboApplication
import rx.Subscription

/**
 * A provider sign-in outside the login (to bind the provider to the signed-in account): it asks
 * the provider's agent (account type 4, 5 or 6) for a token and hands it to the caller.
 */
class ThirdPartyBindManager private constructor() {

    private var current: LoginAgent? = null
    private var subscription: Subscription? = null

    fun thirdLogin(activity: Activity?, type: Int, onToken: (String) -> Unit, onFailure: () -> Unit) {
        val agent = when (type) {
            4 -> GoogleLoginAgent.getInstance(ComboApplication.getContext())
            5 -> FacebookLoginAgent.getInstance()
            6 -> TwitterLoginAgent.getInstance()
            else -> null
        }
        if (agent == null) {
            onFailure()
            return
        }
        subscription?.unsubscribe()
        current = agent
        agent.logout()
        subscription = agent.token().first().subscribe({ onToken(it) }, { onFailure() })
        agent.launchLogin(activity, activity?.javaClass?.name ?: "")
    }

    /** From a hosted screen: the provider's page opens over its host activity. */
    fun thirdLogin(screen: BaseActivity, type: Int, onToken: (String) -> Unit, onFailure: () -> Unit) =
        thirdLogin(screen.sdkActivity, type, onToken, onFailure)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        current?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private val instance = ThirdPartyBindManager()

        @JvmStatic
        fun getInstance(): ThirdPartyBindManager = instance
    }
}
