/*
 * Keeps the signed-in account, the sign-in history and the last signed-in username as strings in
 * SharedPreferences under three fixed keys, with the account and the history stored as Gson JSON.
 * When the preferences object is null, reads return null or empty values and writes return false
 * or null. Every write uses apply(), so the call returns once the edit is queued rather than
 * persisted. Clearing the account writes an empty string, which the account reader treats the same
 * as no stored account.
 */
package com.landaren.platform.account.oversea.sdk.data.local

import android.content.SharedPreferences
import com.google.gson.Gson
import com.landaren.platform.account.oversea.sdk.data.local.entity.LocalAccountEntity
import com.landaren.platform.account.oversea.sdk.data.local.entity.SignInHistoryEntity
import com.landaren.platform.account.oversea.sdk.data.local.entity.SignInHistoryItemEntity
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

internal class AccountRepository(
    private val sharedPreferences: SharedPreferences?
) {

    /**
     * Returns null when the preferences are absent, when the key is missing or holds an empty
     * string (as written by clearCurrentAccount), or when the JSON fails to parse; the parse
     * failure is logged.
     */
    fun getCurrentAccount(): LocalAccountEntity? {
        val str =
            sharedPreferences?.getString(KEY_CURRENT_ACCOUNT, "")
        return if (str.isNullOrEmpty()) {
            null
        } else {
            try {
                Gson().fromJson(str, LocalAccountEntity::class.java)
            } catch (e: Exception) {
                LogUtils.e(
                    log = "Error in currentAccount(), deserialization failed",
                    tr = e,
                    where = "torvoVexNonUI/accountRepository/restore",
                    module = Module.API,
                )
                null
            }
        }
    }

    fun getLastSignedInUserName(): String {
        // Falls back to an empty string both when the preferences are null and when no name was
        // ever saved, so callers cannot tell those cases apart.
        return sharedPreferences?.getString(KEY_LAST_SIGNED_IN_USERNAME, "") ?: ""
    }

    /**
     * A serialization exception is swallowed here and only shows up as a null string below, which
     * is logged and returns false without touching storage.
     */
    fun updateCurrentAccount(accountEntity: LocalAccountEntity): Boolean {
        var str: String? = null
        try {
            str = Gson().toJson(accountEntity)
        } catch (e: Exception) {
        }

        if (str == null) {
            LogUtils.e(
                log = "Error updateCurrentAccountAndSignInHistory , json conversion failed",
                where = "torvoVexNonUI/json",
                module = Module.API,
            )
            return false
        }

        return doUpdateCurrentAccount(str)
    }

    /**
     * Stores an empty string instead of removing the key; getCurrentAccount maps that back to
     * null.
     */
    fun clearCurrentAccount(): Boolean {
        return doUpdateCurrentAccount("")
    }

    /**
     * Unlike clearCurrentAccount this removes the key outright; true means the removal was queued.
     */
    fun clearLastSignedInUserName(): Boolean {
        val sp = sharedPreferences
        if (sp == null) {
            LogUtils.e(
                log = "clearLastSignedInUserName failed as sp is null", where = "torvoVexNonUI/accountRepository/getSignedInAccount", module = Module.API
            )
            return false
        } else {
            sp.edit().remove(KEY_LAST_SIGNED_IN_USERNAME).apply()
            return true
        }
    }

    /**
     * Echoes the given username back on success and returns null only when the preferences are
     * absent.
     */
    fun saveLastSignedInUserName(username: String): String? {
        val sp = sharedPreferences
        if (sp == null) {
            LogUtils.e(
                log = "saveLastSignedInUserName failed as sp is null", where = "torvoVexNonUI/accountRepository/getSignedInAccount", module = Module.API
            )
            return null
        } else {
            sp.edit().putString(KEY_LAST_SIGNED_IN_USERNAME, username).apply()
            LogUtils.d(log = "saveLastSignedInUserName succeed, username=$username", where = "account/getSignedInUserName/success", module = Module.API)
            return username
        }
    }

    /**
     * Overwrites the whole stored history with this entity's JSON; false means serialization
     * failed or the preferences are null.
     */
    fun updateSignInHistory(history: SignInHistoryEntity): Boolean {
        var str: String? = null
        try {
            str = Gson().toJson(history)
        } catch (e: java.lang.Exception) {
            LogUtils.e(log = "updateSignInHistory failed toJson", tr = e, where = "torvoVexNonUI/json", module = Module.API)
        }
        if (str == null) {
            return false
        }

        val sp = sharedPreferences
        return if (sp == null) {
            false
        } else {
            sp.edit().putString(KEY_HISTORY_ACCOUNT_LIST, str).apply()
            LogUtils.d(log = "update sign in history success, str=$str", where = "account/updateHistoricalAccounts/success", module = Module.API)
            true
        }
    }

    /**
     * By default third-party items are dropped, and the rest come back newest first, e.g.
     * lastSignInTime values 5, 9, 7 are returned as 9, 7, 5. A missing value, null preferences or
     * a parse failure each yield SignInHistoryEntity.empty().
     */
    fun getSignInHistory(excludeThirdPartyAccountEntity: Boolean = true): SignInHistoryEntity {
        val str = sharedPreferences?.getString(KEY_HISTORY_ACCOUNT_LIST, null)
        if (str == null) {
            LogUtils.w(log = "json str is null, sp is null: ${sharedPreferences == null}", where = "account/getHistoricalAccounts/empty", module = Module.API)
            return SignInHistoryEntity.empty()
        }

        return try {
            val sih = Gson().fromJson(str, SignInHistoryEntity::class.java)
            // true for items that should be dropped from the history
            val filterCondition: (SignInHistoryItemEntity) -> Boolean = { item ->
                excludeThirdPartyAccountEntity && item.isThirdParty
            }
            // If the parsed entity or its data is null, the chain yields null and the elvis below
            // substitutes an empty history.
            val list = sih?.data?.filter { !filterCondition(it) }?.sortedByDescending { it.lastSignInTime }
            list?.run {
                SignInHistoryEntity(list)
            } ?: SignInHistoryEntity.empty()
        } catch (e: Exception) {
            LogUtils.e(log = "convert to LocalSignInHistoryEntity failed", where = "torvoVexNonUI/json", module = Module.API)
            SignInHistoryEntity.empty()
        }
    }

    /**
     * Shared by update and clear, so a null preferences object fails both the same way, with a log
     * and false.
     */
    private fun doUpdateCurrentAccount(jsonStr: String): Boolean {
        val sp = sharedPreferences
        return if (sp == null) {
            LogUtils.e(
                log = "updateCurrentAccount failed as sp is null",
                where = "torvoVexNonUI/accountRepository/update",
                module = Module.API
            )
            false
        } else {
            sp.edit().putString(KEY_CURRENT_ACCOUNT, jsonStr).apply()
            LogUtils.d(log = "updateCurrentAccount succeed, str=$jsonStr", where = "account/update/success", module = Module.API)
            true
        }
    }

    companion object {
        private const val KEY_CURRENT_ACCOUNT = "porte_os_current_account_key"

        private const val KEY_HISTORY_ACCOUNT_LIST = "porte_os_history_account_list_key"

        private const val KEY_LAST_SIGNED_IN_USERNAME = "porte_os_last_signed_in_username_key"
    }
}
