package com.torvinor.module.passport.platform.os

import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistory
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.callback.*

/**
 * The passport module as the platform layer sees it through `PassportOSHelper.passportPlatform()`:
 * login, tokens, the account store and age tickets of the account SDK, plus its web helper.
 */
interface IPassportPlatformOSModuleInternal {
    /** True when the passport login stack is the one in use. */
    val isEnabled: Boolean
    val webHelper: IPassportOSWebHelper
    val currentAccount: Account?
    val currentAccountInMemory: Account?
    /** Whether the legacy account table has already been moved into the passport store. */
    var accountListMigrationStatus: Boolean

    fun passportAppId(): String?
    fun communityAuthorizeKey(): String?

    fun appLoginByPassword(username: String, password: String, loginType: LoginType, callback: (AppLoginByPasswordAction) -> Unit)
    fun appLoginByThirdParty(thirdPartyToken: String, loginType: LoginType, callback: (AppLoginByThirdPartyAction) -> Unit)
    fun appLoginByAuthTicket(authTicket: String, loginType: LoginType, callback: (AppLoginByAuthTicketAction) -> Unit)
    fun reactivateAccount(
        reactivateActionTicket: String,
        loginType: LoginType,
        thirdPartyToken: String?,
        thirdPartySignInTime: Long?,
        callback: (ReactivateAccountAction) -> Unit,
    )

    fun signOut(strategy: SignOutStrategy, callback: SignOutCallback? = null)
    fun autoSignInVerify(callback: (VerifyTokenAction) -> Unit)
    fun accountListSignInVerify(aid: String, callback: (VerifyTokenAction) -> Unit)
    fun exchangeTokens(dstTokenTypes: List<Int>, callback: ExchangeTokenCallback)
    fun getCrossTokenUrlBySToken(destUrl: String, onSuccess: (String?) -> Unit, onFailure: (Int, String) -> Unit)

    fun loadTicket(payload: String?, callback: (LoadTicketAction) -> Unit)
    fun updateTicket(ticketId: String, birthday: String?, parentEmail: String?, callback: (UpdateTicketAction) -> Unit)

    fun getSignInHistory(excludeThirdParty: Boolean): SignInHistory
    fun deleteAccountByAid(aid: String)
    fun deleteAllAccounts()
    fun clearLastLoginAccountName()
    fun updateGameTokenAndDeleteSToken(gameToken: String)
    fun migrateMDKAccountToCurrentAccount(account: Account?, lastLoginTimeMillis: Long)
    fun migrateMDKAccountsToSignHistory(signInHistory: SignInHistory)
}
