package com.dalvivex.sdk.platform.module.login.agent

import android.app.Activity
import android.content.Intent
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.landaren.stub.signin.ProviderSignIn
import rx.Observable
import rx.subjects.PublishSubject

/**
 * One social provider's sign-in: [launchLogin] signs the player in with the provider and
 * [token] emits the provider's access token (or an error when the player backs out), which the
 * login presenter then exchanges for an account.
 */
abstract class LoginAgent(private val provider: String) {

    @Volatile
    private var subject: PublishSubject<String> = PublishSubject.create()

    /**
     * The token of the next sign-in, for the caller that asked last (a sign-in's token goes to
     * the screen that started it, not to every one that asked before); subscribe before [launchLogin].
     */
    fun token(): Observable<String> = PublishSubject.create<String>().also { subject = it }

    /** Prepares the provider's SDK; called when the login screen builds its buttons. */
    open fun create() {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    /** Signs in; [returnModel] is the SDK screen the provider's page returns to. */
    @Suppress("UNUSED_PARAMETER")
    open fun launchLogin(activity: Activity?, returnModel: String) {
        notify(ProviderSignIn.signIn(provider))
    }

    /** Signs in again for a saved account: its kept provider token when it has one. */
    fun loginWithCache(account: AccountEntity) {
        val kept = account.thirdPartyToken
        if (!kept.isNullOrEmpty()) notify(kept) else notify(ProviderSignIn.signIn(provider))
    }

    fun logout() {
        ProviderSignIn.signOut(provider)
    }

    /** Hands the provider's answer on: a token, or (null / empty) a backed-out sign-in. */
    fun notify(token: String?) {
        if (token.isNullOrEmpty()) {
            val ended = subject
            subject = PublishSubject.create()
            ended.onError(IllegalStateException("$provider sign-in cancelled"))
        } else {
            subject.onNext(token)
        }
    }
}
