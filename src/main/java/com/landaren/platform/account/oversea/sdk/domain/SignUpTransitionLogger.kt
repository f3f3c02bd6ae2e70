/*
 * Logs each valid sign-up state machine transition as an info line naming the from and to states,
 * and ignores every other transition.
 */
package com.landaren.platform.account.oversea.sdk.domain

import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.tinder.StateMachine

/**
 * As a function object, it can be passed directly wherever a (SignUpTransition) -> Unit listener
 * is expected.
 */
internal object SignUpTransitionLogger : (SignUpTransition) -> Unit {
    override fun invoke(transition: SignUpTransition) {
        when (transition) {
            is StateMachine.Transition.Valid -> {
                LogUtils.i(
                    "state change from: " + "${transition.fromState.name}, to: ${transition.toState.name}",
                    path = "signup/stateMachine/onTransition",
                    module = Module.API
                )
            }
            else -> {
                /* DO NO THING */
            }
        }
    }
}
