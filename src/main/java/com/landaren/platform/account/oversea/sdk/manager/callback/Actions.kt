package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.webview.js.bridge.TorvoVexWebviewThirdPartyType

// Outcomes that the managers hand to their callers. A retry-style outcome carries a callback that
// the caller invokes once the user has done what was asked (verify, real name, age check).

/** Outcome of a risk verification run by the caller. */
sealed class RiskyVerifyAction {
    object Success : RiskyVerifyAction()
    object Failure : RiskyVerifyAction()
    object Cancel : RiskyVerifyAction()
}

/** Outcome of the Vietnamese real-name step run by the caller. */
sealed class VietnamRealNameAction {
    object Success : VietnamRealNameAction()
    object Failure : VietnamRealNameAction()
}

/** Outcome of the age check run by the caller; Success carries the age ticket. */
sealed class AgeVerifyAction {
    data class Success(val ageTicket: String) : AgeVerifyAction()
    object Failure : AgeVerifyAction()
}

/** Asks the caller for a real-name check; on Success the sign-in is sent again. */
class NeedVietnamRealNameStep(val realNameActionTicket: String, private val onVerified: () -> Unit) {
    val callback: (VietnamRealNameAction) -> Unit = { if (it is VietnamRealNameAction.Success) onVerified() }
}

/** Asks the caller for an age check; on Success the request is sent again with the age ticket. */
class NeedAgeVerifyStep(private val onTicket: (String) -> Unit) {
    val callback: (AgeVerifyAction) -> Unit = { if (it is AgeVerifyAction.Success) onTicket(it.ageTicket) }
}

/** Outcome of a password sign-in (LoginManager.appLoginByPassword). */
sealed class AppLoginByPasswordAction {
    class Success(val account: Account) : AppLoginByPasswordAction()
    class Failure(val exception: AccountException) : AppLoginByPasswordAction()
    class NeedReactivate(val reactiveActionTicket: String) : AppLoginByPasswordAction()
    class NeedBindEmail(val account: Account, val bindEmailActionTicket: String) : AppLoginByPasswordAction()
    class NeedRiskVerify(val verifyActionTicket: String, val displayableMsg: String, val callback: (RiskyVerifyAction) -> Unit) : AppLoginByPasswordAction()
    class NeedProtectiveBan(val displayableMsg: String) : AppLoginByPasswordAction()
    class NeedAccountBan(val displayableMsg: String) : AppLoginByPasswordAction()
    class NeedSetPassword(val displayableMsg: String) : AppLoginByPasswordAction()
    class WrongAccountPassword(val displayableMsg: String) : AppLoginByPasswordAction()
    class NeedAgeVerifyBan(val displayableMsg: String) : AppLoginByPasswordAction()
    class NeedVietnamRealName(val realNameActionTicket: String, onVerified: () -> Unit) : AppLoginByPasswordAction() {
        val callback = NeedVietnamRealNameStep(realNameActionTicket, onVerified).callback
    }
    class NeedAgeVerify(val ageGatePayload: String, val ageGateTime: String, onTicket: (String) -> Unit) : AppLoginByPasswordAction() {
        val callback = NeedAgeVerifyStep(onTicket).callback
    }
}

/** Outcome of a third-party sign-in (LoginManager.appLoginByThirdParty). */
sealed class AppLoginByThirdPartyAction {
    class Success(val account: Account, val isNewRegister: Boolean) : AppLoginByThirdPartyAction()
    class Failure(val exception: AccountException) : AppLoginByThirdPartyAction()
    class NeedReactivate(val reactiveActionTicket: String) : AppLoginByThirdPartyAction()
    class NeedBindEmail(val account: Account, val bindEmailActionTicket: String, val isFromBindThirdPartyWithEmail: Boolean, val isNewRegister: Boolean = false) : AppLoginByThirdPartyAction()
    class NeedBindThirdParty(val bindThirdPartyActionTicket: String) : AppLoginByThirdPartyAction()
    class NeedRiskVerify(val verifyActionTicket: String, val displayableMsg: String, val callback: (RiskyVerifyAction) -> Unit) : AppLoginByThirdPartyAction()
    class NeedProtectiveBan(val displayableMsg: String) : AppLoginByThirdPartyAction()
    class NeedAccountBan(val displayableMsg: String) : AppLoginByThirdPartyAction()
    class NeedAgeVerifyBan(val displayableMsg: String) : AppLoginByThirdPartyAction()
    class NeedVietnamRealName(val realNameActionTicket: String, onVerified: () -> Unit) : AppLoginByThirdPartyAction() {
        val callback = NeedVietnamRealNameStep(realNameActionTicket, onVerified).callback
    }
    class NeedAgeVerify(val ageGatePayload: String, val ageGateTime: String, onTicket: (String) -> Unit) : AppLoginByThirdPartyAction() {
        val callback = NeedAgeVerifyStep(onTicket).callback
    }
    class NeedAgeVerifyOnThirdPartyRegistration(val ageGatePayload: String, onTicket: (String) -> Unit) : AppLoginByThirdPartyAction() {
        val callback = NeedAgeVerifyStep(onTicket).callback
    }
}

/** Outcome of a sign-in with a community-app ticket (LoginManager.appLoginByAuthTicket). */
sealed class AppLoginByAuthTicketAction {
    class Success(val account: Account) : AppLoginByAuthTicketAction()
    class Failure(val exception: AccountException) : AppLoginByAuthTicketAction()
    class NeedReactivate(val reactiveActionTicket: String) : AppLoginByAuthTicketAction()
    class NeedBindEmail(val account: Account, val bindEmailActionTicket: String) : AppLoginByAuthTicketAction()
    class NeedRiskVerify(val verifyActionTicket: String, val displayableMsg: String, val callback: (RiskyVerifyAction) -> Unit) : AppLoginByAuthTicketAction()
    class NeedProtectiveBan(val displayableMsg: String) : AppLoginByAuthTicketAction()
    class NeedAccountBan(val displayableMsg: String) : AppLoginByAuthTicketAction()
    class NeedAgeVerifyBan(val displayableMsg: String) : AppLoginByAuthTicketAction()
    class NeedVietnamRealName(val realNameActionTicket: String, onVerified: () -> Unit) : AppLoginByAuthTicketAction() {
        val callback = NeedVietnamRealNameStep(realNameActionTicket, onVerified).callback
    }
    class NeedAgeVerify(val ageGatePayload: String, val ageGateTime: String, onTicket: (String) -> Unit) : AppLoginByAuthTicketAction() {
        val callback = NeedAgeVerifyStep(onTicket).callback
    }
}

/** Outcome of reactivating an account. */
sealed class ReactivateAccountAction {
    class Success : ReactivateAccountAction()
    class Failure(val exception: AccountException) : ReactivateAccountAction()
}

/** Outcome of binding a third-party account with the SToken. */
sealed class BindThirdPartyBySTokenAction {
    class Success(val account: Account) : BindThirdPartyBySTokenAction()
    class Failure(val exception: AccountException) : BindThirdPartyBySTokenAction()
}

/** Outcome of registering a passport account for a third-party account. */
sealed class RegisterByThirdPartyAction {
    class Success(val account: Account) : RegisterByThirdPartyAction()
    class NeedStrongPassword(val displayableMsg: String) : RegisterByThirdPartyAction()
    class Failure(val exception: AccountException) : RegisterByThirdPartyAction()
}

/** What to do with a bind ticket: link an account that has this email, or create a new one. */
sealed class GetActionTicketInfoAction {
    class NeedLinkExisting(val email: String) : GetActionTicketInfoAction()
    class NeedCreateNew(val email: String) : GetActionTicketInfoAction()
    class Failure(val exception: AccountException) : GetActionTicketInfoAction()
}

/** Outcome of token verification at auto sign-in. */
sealed class VerifyTokenAction {
    class Success(val account: Account) : VerifyTokenAction()
    class Failure(val exception: AccountException) : VerifyTokenAction()
    class TokenInvalid : VerifyTokenAction()
    class NeedAgeVerifyBan(val displayableMsg: String) : VerifyTokenAction()
    class NeedVietnamRealName(val realNameActionTicket: String, onVerified: () -> Unit) : VerifyTokenAction() {
        val callback = NeedVietnamRealNameStep(realNameActionTicket, onVerified).callback
    }
    class NeedAgeVerify(val ageGatePayload: String, val ageGateTime: String, onTicket: (String) -> Unit) : VerifyTokenAction() {
        val callback = NeedAgeVerifyStep(onTicket).callback
    }
}

/** Whether the age gate is on for this app. */
sealed class GetConfigAction {
    class NeedAgeGate(val isAgeGateEnabled: Boolean) : GetConfigAction()
    class Failure(val exception: AccountException) : GetConfigAction()
}

/** An age ticket as the age-gate screens use it. */
data class AgeTicketData(
    val ticketId: String,
    val parentEmail: String,
    val emailCooldown: Int,
    val parentEmailUnEditable: Boolean,
)

/** Outcomes of loading an age ticket. */
sealed interface LoadTicketAction {
    class Failure(val exception: AccountException) : LoadTicketAction
}

/** Outcomes of updating an age ticket (birthday, parent email). */
sealed interface UpdateTicketAction {
    class InvalidVerify(val displayableMsg: String) : UpdateTicketAction
    class InvalidPayLoad(val displayableMsg: String) : UpdateTicketAction
    class Failure(val exception: AccountException) : UpdateTicketAction
}

/** The state of an age ticket; each is both a load and an update outcome. */
sealed class AgeTicketAction(val ageTicketData: AgeTicketData) : LoadTicketAction, UpdateTicketAction {
    class BirthdayRequired(ageTicketData: AgeTicketData) : AgeTicketAction(ageTicketData)
    class BirthdayAllowed(ageTicketData: AgeTicketData) : AgeTicketAction(ageTicketData)
    class ParentRequired(ageTicketData: AgeTicketData) : AgeTicketAction(ageTicketData)
    class ParentPending(ageTicketData: AgeTicketData) : AgeTicketAction(ageTicketData)
    class RegisterNotAllowed(ageTicketData: AgeTicketData) : AgeTicketAction(ageTicketData)
    class RegisterWithEmail(ageTicketData: AgeTicketData) : AgeTicketAction(ageTicketData)
}

/** Outcome of resending the parent email; Success carries the new cooldown in seconds. */
sealed class ResendParentEmailAction {
    class Success(val emailCooldown: Int) : ResendParentEmailAction()
    class InvalidVerify(val displayableMsg: String) : ResendParentEmailAction()
    class InvalidPayLoad(val displayableMsg: String) : ResendParentEmailAction()
    class Failure(val exception: AccountException) : ResendParentEmailAction()
}

/** What the age-verify page reports; it ends an age check, so it is one of its outcomes. */
sealed class AgeVerifyWebViewAction : AgeVerifyAction() {
    class Close(val code: Int) : AgeVerifyWebViewAction()
}

/** What the user-centre page reports. */
sealed class UserCenterWebViewAction {
    object AccountDeleted : UserCenterWebViewAction()
    object AccountSwitched : UserCenterWebViewAction()
    object PasswordChanged : UserCenterWebViewAction()
    object TokenInvalid : UserCenterWebViewAction()
    object ExchangeTokenFailure : UserCenterWebViewAction()
    class Close(val code: Int) : UserCenterWebViewAction()

    /** The page wants a token of a third-party account; the caller answers through the two functions. */
    class NeedGetThirdToken(
        thirdParty: TorvoVexWebviewThirdPartyType,
        getTokenWhenNoCreateToken: (String) -> Unit,
        getTokenWhenCreateToken: (String) -> Unit,
    ) : UserCenterWebViewAction() {
        val thirdTokenType: TorvoVexWebviewThirdPartyType = thirdParty

        /** Hands the token to the page. */
        val onGetThirdTokenSuccess: (String) -> Unit = getTokenWhenCreateToken

        /** Tells the page that no token came (with an error code such as "-99"): it gets an empty token. */
        val onGetThirdTokenFailure: (String) -> Unit = { getTokenWhenNoCreateToken("") }
    }
}
