/*
 * Keeps the signed-in account and the sign-in history in an encrypted preference file, with the
 * current account also cached in memory. init must run first, because it creates the repository
 * that every other method reads and writes. Until then those methods fall back to null, false, an
 * empty string or an empty history. Account updates save the current account first and only on
 * success rewrite the history, which is filtered, sorted by last sign-in time and trimmed to
 * TorvoVexInfo.maxHistoryCount. The migration methods write carried-over data into the same two
 * places.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.content.Context
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.data.local.AccountRepository
import com.landaren.platform.account.oversea.sdk.domain.asDomainModel
import com.landaren.platform.account.oversea.sdk.domain.asEntity
import com.landaren.platform.account.oversea.sdk.domain.asLocalAccountEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistory
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistoryItem
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.utils.PreferenceUtils
import com.landaren.platform.utilities.EncryptedSharedPreferences

object AccountManager {

    private const val FILE_NAME = "porte_os_account_pref_file"

    /**
     * In-memory copy of the current account. updateCurrentAccount sets it only after a successful
     * write, getCurrentAccount fills it lazily, and the clear and migration methods reset it.
     */
    internal var currentAccount: Account? = null
    private var repository: AccountRepository? = null

    fun init(context: Context) {
        val appContext = context.applicationContext
        val repo = AccountRepository(EncryptedSharedPreferences.create(appContext, FILE_NAME))
        repository = repo
        /**
         * 新SDK接入场景，需要将MDK的账号数据迁移到本地
         */
        AccountDataMigrationManager.checkAndMigrationData(appContext, repository = repo)
    }

    /**
     * 获取在内存中存储的账号
     */
    fun getCurrentAccountInMemory(): Account? {
        return currentAccount
    }

    /**
     * 获取通行证当前账号信息
     */
    fun getCurrentAccount(): Account? {
        // When nothing is stored the cache stays null, so each call queries the repository again
        // until an account is saved.
        if (currentAccount == null) {
            currentAccount = repository?.getCurrentAccount()?.asDomainModel()
        }
        return currentAccount
    }

    fun clearCurrentAccountInMemory() {
        currentAccount = null
    }

    fun updateCurrentAccountAndSignInHistory(account: Account) {
        // Extension data is cleared before the write, even if the write then fails. The history is
        // rewritten only when the current account was saved, so a failed save leaves the history
        // untouched.
        AccountExtensionManager.clear()
        val updateCurrentAccountSuccess = updateCurrentAccount(account)
        if (updateCurrentAccountSuccess) {
            val updateSignInHistorySuccess = doUpdateSignInHistory(account)
            LogUtils.i("updateCurrentAccountAndSignInHistory updateSignInHistorySuccess=$updateSignInHistorySuccess", module = Module.API, action = "account/updateHistoricalAccounts/invoked")
        }
        LogUtils.i("updateCurrentAccountAndSignInHistory updateCurrentAccountSuccess=$updateCurrentAccountSuccess", module = Module.API, action = "account/updateHistoricalAccounts/result")
    }

    fun clearCurrentAccount() {
        // A null repository counts as failure. Memory is cleared only when storage was, so the
        // cache never drops an account that is still stored.
        val clearCurrentAccountSuccess = repository?.clearCurrentAccount() ?: false
        if (clearCurrentAccountSuccess) {
            clearCurrentAccountInMemory()
        } else {
            LogUtils.i("clearCurrentAccount failed", module = Module.API, action = "account/clearCurrent/failed")
        }
    }

    fun clearLastSignedInUserName() {
        repository?.clearLastSignedInUserName()
    }

    /**
     * Matches on aid alone, so every entry of that account is removed whatever its login type,
     * unlike doUpdateSignInHistory, which also matches the login type.
     */
    fun removeSignInHistoryByAccount(newAccount: Account): Boolean =
        doUpdateSignInHistoryInRepository({ it.accountInfo.aid == newAccount.aid })

    fun removeSignInHistoryByAid(aid: String): Boolean =
        doUpdateSignInHistoryInRepository({ it.accountInfo.aid == aid })

    // 过滤条件总为true，即清空全部历史
    fun clearSignInHistory(): Boolean = doUpdateSignInHistoryInRepository({ true })

    /**
     * Goes through getCurrentAccount, so it may load the account from storage; it is false when
     * there is no account or it is not valid.
     */
    fun isSignedIn(): Boolean = getCurrentAccount()?.isValid() == true

    /**
     * Returns an empty string both when no repository exists and when the repository has no value.
     */
    fun getLastSignedInUserName(): String {
        return repository?.getLastSignedInUserName() ?: ""
    }

    fun saveLastSignedInUserName(username: String) {
        repository?.saveLastSignedInUserName(username)
    }

    /**
     * 参数意义
     *
     * @param excludeThirdParty 过滤第三方登录信息
     */
    fun getSignInHistory(excludeThirdParty: Boolean = true): SignInHistory {
        // The .also binds to SignInHistory.empty(), so the warning is logged only when the
        // fallback is taken.
        return repository?.getSignInHistory(excludeThirdParty)?.asDomainModel() ?: SignInHistory.empty()
            .also { LogUtils.w("getSignInHistory return empty, repository is null", module = Module.API, action = "account/getHistoricalAccounts/empty") }
    }

    ///////////////////////////////
    // Migrate and patch methods //
    ///////////////////////////////
    fun migrateMDKAccountToCurrentAccount(account: Account?, lastSignedInTimeMillis: Long) {
        val aid = account?.aid
        if (account == null || aid == null) {
            LogUtils.w("migrateMDKAccountsToSignInHistory failed, account or aid is null", module = Module.API, action = "account/migrateMDKAccountsToSignInHistory/failed")
            return
        }
        updateCurrentAccount(account)
        // The passed timestamp keeps the migrated entry at its original place in the time-sorted
        // history instead of marking it as signed in now.
        doUpdateSignInHistory(account, lastSignedInTimeMillis)
        /**
         * AccountManager缓存了currentAccount，迁移后需要清空
         */
        clearCurrentAccountInMemory()
    }

    fun migrateMDKAccountsToSignInHistory(signInHistory: SignInHistory) {
        // Writes the given list in place of the stored history without merging existing entries;
        // it is only sorted and trimmed.
        doUpdateSignInHistoryInRepository(signInHistory)
    }

    fun clearSharedPreferences(context: Context) {
        PreferenceUtils.clear(context, FILE_NAME)
    }

    fun updateCurrentAccount(account: Account): Boolean {
        return repository?.let {
            val localAccount = account.asLocalAccountEntity()
            // The repository's result becomes the return value, and the cache is set to the passed
            // account only when it is true.
            it.updateCurrentAccount(localAccount).also { success ->
                if (success) {
                    currentAccount = account
                    LogUtils.i("updateCurrentAccount success, mid=${account.mid}", module = Module.API, action = "account/updateCurrentAccount/success")
                } else {
                    LogUtils.i("Failed updateCurrentAccountAndSignInHistory $account", module = Module.API, action = "account/updateCurrentAccount/failed")
                }
            }
        } ?: kotlin.run {
            LogUtils.w("updateCurrentAccount failed, repository is null", module = Module.API, action = "account/updateCurrentAccount/failed")
            false
        }
    }

    fun updateGameTokenAndDeleteSToken(gameToken: String) {
        // Works on the cached account only, without loading from storage, so it does nothing when
        // the cache is empty even if an account is stored.
        val account = currentAccount ?: run {
            LogUtils.w("updateGameTokenAndDeleteSToken failed, currentAccount is null", module = Module.API, action = "account/updateGameTokenAndDeleteSToken/failed")
            return
        }
        // The cached object is changed in place before it is persisted, so memory holds the new
        // token even if the write fails.
        account.sToken = null
        account.gameToken = gameToken
        updateCurrentAccountAndSignInHistory(account)
    }

    fun updateToken(token: Token) {
        val account = currentAccount ?: run {
            LogUtils.w("updateSToken failed, currentAccount is null", module = Module.API, action = "account/updateSToken/failed")
            return
        }
        // Only the field for the token's type is replaced; the other tokens stay as they were.
        when (token) {
            is Token.SToken -> account.sToken = token
            is Token.CToken -> account.cToken = token
            is Token.LToken -> account.lToken = token
        }
        updateCurrentAccountAndSignInHistory(account)
    }

    private fun doUpdateSignInHistory(newAccount: Account, lastSignedInTimeMillis: Long? = null): Boolean {
        val lastSignedInTimeMillisFinal = lastSignedInTimeMillis ?: System.currentTimeMillis()
        val newSignInHistoryItem = SignInHistoryItem(accountInfo = newAccount, lastSignedInTimeMillis = lastSignedInTimeMillisFinal)
        val isSameAccount: (SignInHistoryItem) -> Boolean = { it.accountInfo.aid == newAccount.aid }
        val isSameLoginType: (SignInHistoryItem) -> Boolean = { it.accountInfo.loginType == newAccount.loginType }
        // An entry is replaced only when both aid and login type match, so one account can keep
        // separate entries per login type. Example: the history A/email t=1, B/google t=5 plus a
        // new A/email at t=9 becomes B t=5, A t=9.
        return doUpdateSignInHistoryInRepository({ isSameAccount(it) && isSameLoginType(it) }, newSignInHistoryItem)
    }

    private fun doUpdateSignInHistoryInRepository(filterCondition: (item: SignInHistoryItem) -> Boolean, newHistoryItem: SignInHistoryItem? = null): Boolean {
        // Reads the full history, third-party entries included, so the list written back still
        // holds them. Matches are removed, the new item is appended, and sorting ascending by time
        // with takeLast keeps the newest maxHistoryCount entries. With a limit of 2 and times 3, 7
        // and 9, the entry at 3 is dropped.
        return repository?.let { localRepo ->
            val currentSignInHistory = localRepo.getSignInHistory(excludeThirdPartyAccountEntity = false).asDomainModel()
            // filter existing item
            val filtered = currentSignInHistory.data.filterNot(filterCondition)
            // append new item to history and sort it
            val result = if (newHistoryItem != null) {
                filtered + newHistoryItem
            } else {
                filtered
            }.sortedBy { it.lastSignedInTimeMillis }.takeLast(TorvoVexInfo.maxHistoryCount)
            // This return exits the whole function with the repository's result; the elvis branch
            // runs only when the repository is null.
            return localRepo.updateSignInHistory(SignInHistory(result).asEntity())
        } ?: kotlin.run {
            LogUtils.w("update sign in history failed for repository is null", module = Module.API, action = "account/updateHistoricalAccounts/failed")
            false
        }
    }

    private fun doUpdateSignInHistoryInRepository(signInHistory: SignInHistory): Boolean {
        return repository?.let { localRepo ->
            val result = signInHistory.data.sortedBy { it.lastSignedInTimeMillis }.takeLast(TorvoVexInfo.maxHistoryCount)
            return localRepo.updateSignInHistory(SignInHistory(result).asEntity())
        } ?: kotlin.run {
            LogUtils.w("update sign in history failed for repository is null", module = Module.API, action = "a\u00cf\u00cfccount/updateHistoricalAccounts/failed")
            false
        }
    }

    const val DEFAULT_MAX_HISTORY_COUNT: Int = 10

}
