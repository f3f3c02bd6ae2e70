package com.torvinor.module.passport.platform.os

import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.MemoryFields
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyOptimizationManager
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByPasswordAction
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByThirdPartyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.BindThirdPartyBySTokenAction
import com.landaren.platform.account.oversea.sdk.manager.callback.GetActionTicketInfoAction
import com.landaren.platform.account.oversea.sdk.manager.callback.RegisterByThirdPartyAction

/**
 * A provider sign-in whose identity has no account yet (the server answers a bind ticket). The
 * ticket's info decides: no account holds the provider's email, so a new account is made for the
 * identity and signed in; or one does, so the sign-in is kept pending and the identity is linked
 * to that account once the player signs in to it with its password.
 */
internal object ThirdPartyLinking {

    /** The provider sign-in waiting for its link, and the email of the account it links to. */
    private class Pending(val fields: MemoryFields, val email: String)

    @Volatile
    private var pending: Pending? = null

    fun onNeedBind(
        loginType: LoginType,
        thirdPartyToken: String,
        ticket: String,
        callback: (AppLoginByThirdPartyAction) -> Unit,
    ) {
        val signInTime = System.currentTimeMillis()
        ThirdPartyOptimizationManager.getActionTicketInfo(ticket) { info ->
            when (info) {
                is GetActionTicketInfoAction.NeedCreateNew ->
                    ThirdPartyOptimizationManager.registerByThirdParty(loginType, ticket, thirdPartyToken, signInTime, null) {
                        callback(
                            when (it) {
                                is RegisterByThirdPartyAction.Success -> AppLoginByThirdPartyAction.Success(it.account, true)
                                is RegisterByThirdPartyAction.Failure -> AppLoginByThirdPartyAction.Failure(it.exception)
                                is RegisterByThirdPartyAction.NeedStrongPassword -> AppLoginByThirdPartyAction.Failure(
                                    AccountApiException(code = -20802, message = it.displayableMsg, displayMsg = it.displayableMsg)
                                )
                            }
                        )
                    }

                is GetActionTicketInfoAction.NeedLinkExisting -> {
                    pending = Pending(MemoryFields(loginType, bindThirdPartyActionTicket = ticket,
                        thirdPartyToken = thirdPartyToken, timestamp = signInTime), info.email)
                    // The login helper ends this sign-in and shows the account login screen.
                    callback(AppLoginByThirdPartyAction.NeedBindThirdParty(ticket))
                }

                is GetActionTicketInfoAction.Failure -> callback(AppLoginByThirdPartyAction.Failure(info.exception))
            }
        }
    }

    /**
     * After a password sign-in: a pending provider identity whose email is the signed-in
     * account's is linked to it, which then answers (with the link); otherwise, or when the link
     * fails, [action] answers.
     */
    fun afterPasswordSignIn(action: AppLoginByPasswordAction, callback: (AppLoginByPasswordAction) -> Unit) {
        val waiting = pending
        val fields = waiting?.fields
        val ticket = fields?.bindThirdPartyActionTicket
        if (action !is AppLoginByPasswordAction.Success || ticket == null ||
            !action.account.email.equals(waiting.email, ignoreCase = true)
        ) {
            callback(action)
            return
        }
        pending = null
        ThirdPartyOptimizationManager.bindThirdPartyBySToken(
            fields.loginType, ticket, fields.thirdPartyToken ?: "", fields.thirdPartySignInTime ?: 0L,
        ) {
            callback(if (it is BindThirdPartyBySTokenAction.Success) AppLoginByPasswordAction.Success(it.account) else action)
        }
    }
}
