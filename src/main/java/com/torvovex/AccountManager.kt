/*
 * Puts a guest-account store (GuestAccountManager) and the passport platform (reached through
 * PassportOSHelper) behind one object, so callers can read, clear and delete accounts without
 * knowing which store holds them. Reads either prefer one store or merge both. Platform Account
 * values are converted to AccountEntity by toAccountEntity. Writes are routed by the numeric type,
 * where 3 means guest. migrateAccountList copies legacy rows from AccountEntityDaoImpl into both
 * stores once, guarded by the platform's migration flag. Every method first checks the shared m__m
 * field and, when it reports a redirect for that method's own index, returns what
 * invocationDispatch gives instead of running its body.
 */
package com.torvovex

import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.PreferenceTools
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistory
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistoryItem
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.callback.SignOutCallback
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.torvovex.guest.GuestAccountEntity
import com.torvovex.guest.GuestAccountManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state apart from m__m; all account data lives in the guest store and the platform.
 */
object AccountManager {

    /**
     * A guest account wins over a platform account: the platform is asked only when the guest
     * getter returns null. isMemory picks the in-memory getters, and false picks the persisted
     * ones. Platform accounts come back with loginTime 0, because no sign-in time is passed to
     * toAccountEntity.
     */
    fun getCurrentAccountEntity(isMemory: Boolean = true): AccountEntity? {
        // When m__m is set and isRedirect(0) is true, the arguments are boxed into an array and
        // the dispatcher's result is cast and returned, skipping the body. Every method repeats
        // this shape with its own distinct index, 0 to 10.
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(
                0,
                this,
                *arrayOf(
                    isMemory
                )
            ) as AccountEntity?
        }
        return if (isMemory) {
            GuestAccountManager.getGuestAccountEntityInMemory()
                ?: PassportOSHelper.passportPlatform()?.currentAccountInMemory?.toAccountEntity()
        } else {
            GuestAccountManager.getGuestAccountEntity()
                ?: PassportOSHelper.passportPlatform()?.currentAccount?.toAccountEntity()
        }
    }

    /**
     * Picks the more recently signed-in of the guest history entry and the first platform history
     * item, or whichever of the two exists.
     */
    fun getFirstAccountEntity(excludeThirdParty: Boolean = true): AccountEntity? {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            return runtimeDirector.invocationDispatch(
                1,
                this,
                *arrayOf(
                    excludeThirdParty
                )
            ) as AccountEntity?
        }
        var guestAccount: AccountEntity? = GuestAccountManager.getGuestAccountHistory()
        // Only the first item of the platform history competes, so the order the platform returns
        // decides which platform account is compared.
        val item = PassportOSHelper.passportPlatform()
            ?.getSignInHistory(excludeThirdParty)
            ?.data
            ?.firstOrNull()
        return when {
            item == null && guestAccount != null -> {
                guestAccount
            }

            item != null && guestAccount == null -> {
                item.account.toAccountEntity(item.lastSignedInTimeMillis)
            }

            item != null && guestAccount != null -> {
                // The comparison is strict, so a tie goes to the guest. For example, both at 1000
                // ms returns guestAccount, while a platform time of 1001 returns the platform
                // account.
                if (item.lastSignedInTimeMillis > guestAccount.loginTime) {
                    item.account.toAccountEntity(item.lastSignedInTimeMillis)
                } else {
                    guestAccount
                }
            }

            else -> {
                // Reached when there is no guest history and the platform returns no item or is
                // unavailable.
                null
            }
        }
    }

    fun getAccountList(excludeThirdParty: Boolean = true): List<AccountEntity>? {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            return runtimeDirector.invocationDispatch(
                2,
                this,
                *arrayOf(
                    excludeThirdParty
                )
            ) as List<AccountEntity>?
        }
        // A null passportPlatform() or a null history leaves accountList null.
        val accountList = PassportOSHelper.passportPlatform()
            ?.getSignInHistory(excludeThirdParty)
            ?.data
            ?.map {
                it.account.toAccountEntity(it.lastSignedInTimeMillis)
            }
        // When there is a guest history and a platform list, the guest entry is appended and the
        // whole list is re-sorted by loginTime, newest first. Without a guest history, the
        // platform list is returned in its own order.
        return GuestAccountManager.getGuestAccountHistory()?.let { accountList?.plus(it) }
            ?.sortedByDescending { it.loginTime }
            ?: accountList
    }

    fun clearCurrentAccount(
        isMemory: Boolean = true,
        callback: SignOutCallback? = null
    ) {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(
                3,
                this,
                *arrayOf(
                    isMemory,
                    callback
                )
            )
            return
        }
        // Only one store is cleared per call: a present guest account means the platform session
        // is not signed out. The callback is handed only to the platform signOut. isMemory chooses
        // MEMORY_ONLY, while false chooses MEMORY_AND_LOCAL.
        if (isMemory) {
            if (GuestAccountManager.getGuestAccountEntityInMemory() != null) {
                GuestAccountManager.clearGuestAccountInMemory()
            } else {
                PassportOSHelper.passportPlatform()?.signOut(SignOutStrategy.MEMORY_ONLY, callback)
            }
        } else {
            if (GuestAccountManager.getGuestAccountEntity() != null) {
                GuestAccountManager.clearGuestAccount()
            } else {
                PassportOSHelper.passportPlatform()
                    ?.signOut(SignOutStrategy.MEMORY_AND_LOCAL, callback)
            }
        }
    }

    fun deleteAccount(accountEntity: AccountEntity) {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(
                4,
                this,
                *arrayOf(
                    accountEntity
                )
            )
            return
        }
        // type 3 is a guest account
        if (accountEntity.type == 3) {
            GuestAccountManager.deleteGuestAccount()
        } else {
            // Any non-guest type, including 0 from an unrecognised login type, is deleted on the
            // platform by uid. The guest branch above ignores uid.
            PassportOSHelper.passportPlatform()?.deleteAccountByAid(accountEntity.uid)
        }
    }

    fun saveGuestAccount(guestAccountEntity: GuestAccountEntity) {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(
                5,
                this,
                *arrayOf(
                    guestAccountEntity
                )
            )
            return
        }
        GuestAccountManager.saveGuestAccount(guestAccountEntity)
    }

    /**
     * Used both for the current account (default time 0) and for history items (their last sign-in
     * time), so loginTime is meaningful only for the latter.
     */
    private fun Account.toAccountEntity(lastSignedInTimeMillis: Long = 0L): AccountEntity {
        val runtimeDirector: RuntimeDirector? = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(8)) runtimeDirector.invocationDispatch(
            8,
            this@AccountManager,
            *arrayOf(
                this,
                lastSignedInTimeMillis
            )
        ) as AccountEntity else AccountEntity().apply {
            uid = aid
            name = this@toAccountEntity.accountName
            areaCode = this@toAccountEntity.areaCode
            mobile = this@toAccountEntity.mobile
            email = this@toAccountEntity.email
            // The sToken string is preferred; gameToken is used only when sToken or its tokenStr
            // is null.
            token = sToken?.tokenStr ?: gameToken
            thirdPartyToken = this@toAccountEntity.thirdPartyToken
            thirdPartyLoginTimestamp = this@toAccountEntity.thirdPartySignInTime ?: 0L
            loginTime = lastSignedInTimeMillis
            country = this@toAccountEntity.country

            // The values produced here are 6, 5, 4, 2, 20, 24 and 0, never 3, so deleteAccount
            // never routes a converted platform account to the guest store.
            type = when (loginType) {
                LoginType.TWITTER -> {
                    twitterName = thirdName
                    loginAccount = thirdName
                    6
                }

                LoginType.FACEBOOK -> {
                    facebookName = thirdName
                    loginAccount = thirdName
                    5
                }

                LoginType.GOOGLE -> {
                    googleName = thirdName
                    loginAccount = thirdName
                    4
                }

                // PASSWORD.USERNAME and PASSWORD.EMAIL both become 2. toPassportAccount later
                // tells them apart by an "@" in loginAccount.
                LoginType.PASSWORD.USERNAME -> {
                    this.loginAccount = accountName
                    2
                }

                LoginType.PASSWORD.EMAIL -> {
                    loginAccount = email
                    2
                }

                LoginType.AUTHTICKET.COMMUNITY -> {
                    // Takes the first non-empty value in order. For example, email "" and
                    // accountName "player1" gives "player1". If both are empty, the first
                    // third-party nickname is used, or "" when there is none.
                    loginAccount = email.takeIf { !it.isNullOrEmpty() }
                        ?: accountName.takeIf { !it.isNullOrEmpty() }
                                ?: thirdPartyLinks?.firstOrNull()?.nickname.orEmpty()
                    20
                }

                LoginType.AUTHTICKET.LOGIN_AFTER_REGISTER -> {
                    // Same fallback as COMMUNITY without the nickname step. For example, an empty
                    // email and accountName "player1" gives "player1", and both empty gives "".
                    loginAccount = email.takeIf { !it.isNullOrEmpty() } ?: ""
                    loginAccount = loginAccount.takeIf { !it.isNullOrEmpty() }
                        ?: accountName.takeIf { !it.isNullOrEmpty() }.orEmpty()
                    24
                }

                else -> {
                    // Any other login type yields 0 and leaves loginAccount at the entity's
                    // default.
                    0
                }
            }
        }
    }

    fun migrateAccountList(successAction: () -> Unit = {}) {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(
                6,
                this,
                *arrayOf(
                    successAction
                )
            )
            return
        }
        // The work runs on IO inside withContext, and successAction runs back on Main after it
        // returns. return@withContext leaves only the IO block, so successAction also runs when
        // migration was already done or no legacy account exists.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                // The flag is read from the platform; an unavailable platform counts as not
                // migrated.
                if (PassportOSHelper.passportPlatform()?.accountListMigrationStatus == true) {
                    PassportLogUtil.d("account list has been already migrated")
                    return@withContext
                }

                PassportLogUtil.i("start migrate account list", tag = "passport/login/migrate")
                // Both stores are wiped before the legacy rows are read, so everything is rebuilt
                // from AccountEntityDaoImpl. A run that stops before the flag is set will repeat
                // the wipe and the copy next time.
                deleteAllAccountsBeforeMigration()
                val currentAccountEntity = AccountEntityDaoImpl().firstAccountEntity
                if (currentAccountEntity == null) {
                    // With no legacy current account, the flag is set and no history rows are
                    // copied.
                    PassportOSHelper.passportPlatform()?.accountListMigrationStatus = true
                    PassportLogUtil.i(
                        "Successfully migrate account list, however no account found",
                        tag = "passport/login/migrate"
                    )
                    return@withContext
                }

                // The stored login status is true after a logout. A failed read counts as logged
                // out: the current account is then not migrated and only the history below is.
                val isLoggedIn = try {
                    !PreferenceTools.getBoolean(ComboApplication.getContext(), "login_status_os")
                } catch (exception: Exception) {
                    PassportLogUtil.e(
                        "get LOGOUT_STATUS failed: ${exception.message}",
                        tag = "passport/login/migrate"
                    )
                    false
                }

                if (isLoggedIn) {
                    // Only when logged in does the legacy first entry move into the current slot,
                    // on the guest side for type 3 and on the platform for every other type.
                    if (currentAccountEntity.type == 3) {
                        GuestAccountManager.migrateGuestAccountToCurrentAccount(
                            toGuestAccountEntity(currentAccountEntity)
                        )
                    } else {
                        PassportOSHelper.passportPlatform()
                            ?.migrateMDKAccountToCurrentAccount(
                                toPassportAccount(currentAccountEntity),
                                lastLoginTimeMillis = currentAccountEntity.loginTime
                            )
                    }
                }

                // Only type 2 rows enter the platform history, and only the first type 3 row
                // enters the guest history. Types 4, 5 and 6 carry over only if they were the
                // current account above.
                val accountEntityList = AccountEntityDaoImpl().getAllByTypesOrderByLoginTime(2)
                val guestAccountEntity = AccountEntityDaoImpl()
                    .getAllByTypesOrderByLoginTime(3)
                    ?.firstOrNull()

                guestAccountEntity?.let {
                    GuestAccountManager.migrateGuestAccountToSignInHistory(
                        toGuestAccountEntity(
                            it
                        )
                    )
                }

                accountEntityList?.let { signInHistoryItems ->
                    SignInHistory(
                        data = signInHistoryItems.map {
                            SignInHistoryItem(
                                account = toPassportAccount(it),
                                lastSignedInTimeMillis = it.loginTime
                            )
                        }
                    ).let {
                        // Each row's loginTime becomes lastSignedInTimeMillis, so the legacy
                        // ordering carries into the platform history.
                        PassportOSHelper.passportPlatform()
                            ?.migrateMDKAccountsToSignHistory(it)
                    }
                }

                // The flag is set last, so it is true only after every copy step above has run.
                PassportOSHelper.passportPlatform()?.accountListMigrationStatus = true
                PassportLogUtil.i(
                    "Successfully migrate account list",
                    tag = "passport/login/migrate"
                )
            }
            successAction()
        }
    }


    private fun deleteAllAccountsBeforeMigration() {
        val runtimeDirector: RuntimeDirector? = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            runtimeDirector.invocationDispatch(
                7,
                this,
                *ArrayHelper.EMPTY
            )
            return
        }
        // Clears the guest current account and deletes the guest history, then signs the platform
        // out of memory and local storage before deleting all its accounts.
        GuestAccountManager.clearGuestAccount()
        GuestAccountManager.deleteGuestAccount()
        PassportOSHelper.passportPlatform()?.signOut(SignOutStrategy.MEMORY_AND_LOCAL)
        PassportOSHelper.passportPlatform()?.deleteAllAccounts()
    }

    /**
     * Reverses toAccountEntity for the legacy types: 6, 5, 4 and 2 map back to a login type, and
     * any other value, such as 20, 24 or 3, becomes UNKNOWN. The entity token is passed as
     * gameToken.
     */
    private fun toPassportAccount(accountEntity: AccountEntity): Account {
        val runtimeDirector: RuntimeDirector? = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(9)) runtimeDirector.invocationDispatch(
            9,
            this,
            *arrayOf(
                accountEntity
            )
        ) as Account else Account(
            "",
            aid = accountEntity.uid,
            accountName = accountEntity.name,
            areaCode = accountEntity.areaCode,
            mobile = accountEntity.mobile,
            email = accountEntity.email,
            gameToken = accountEntity.token,
            thirdPartyToken = accountEntity.thirdPartyToken,
            thirdPartySignInTime = accountEntity.thirdPartyLoginTimestamp,
            country = accountEntity.country,
            loginType = when (accountEntity.type) {
                6 -> LoginType.TWITTER
                5 -> LoginType.FACEBOOK
                4 -> LoginType.GOOGLE
                2 -> {
                    if (accountEntity.loginAccount.contains("@")) {
                        LoginType.PASSWORD.EMAIL
                    } else {
                        LoginType.PASSWORD.USERNAME
                    }
                }
                else -> LoginType.UNKNOWN
            }
        )
    }

    /**
     * Keeps only uid, as guestId, and loginTime; every other field of the entity is dropped.
     */
    fun toGuestAccountEntity(accountEntity: AccountEntity): GuestAccountEntity {
        val runtimeDirector: RuntimeDirector? = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(10)) runtimeDirector.invocationDispatch(
            10,
            this,
            *arrayOf(
                accountEntity
            )
        ) as GuestAccountEntity else GuestAccountEntity(
            guestId = accountEntity.uid,
            loginTime = accountEntity.loginTime
        )
    }

    // Hotfix redirection hook, assigned at runtime
    @JvmField
    var m__m: RuntimeDirector? = null
}
