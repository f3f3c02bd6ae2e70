/*
 * Keeps a small debug history of sign-in usernames and passwords in a private SharedPreferences
 * file, alongside the runtime debug switches that init sets. Each account uses two entries: the
 * password stored under the username, and a save time stored under the "time_" prefixed key.
 * saveAccount replaces any existing entry, trims old accounts, then writes. getHistoryAccounts
 * reads both kinds of entry back and returns the accounts newest first.
 */
package com.landaren.platform.account.oversea.sdk.debug

import android.content.Context
import android.content.SharedPreferences
import com.landaren.platform.account.oversea.sdk.TorvoVexInfo
import com.landaren.platform.account.oversea.sdk.manager.callback.ICloseCaptchaFlagProvider
import timber.log.Timber

object SignInDebugHelper {

    const val TAG = "SignInDebugHelper"

    private const val SP_ACCOUNT_FILE_NAME = "signin_account_debug"
    private const val PREFIX_TIMESTAMP = "time_"
    private const val MAX_SIZE = 20

    //一些开关
    var enableDebugUtils: Boolean = false //默认false

    var enableUiSwitch: Boolean = false //默认false

    var enableUiV2: Boolean = false //默认false

    var closeCaptchaFlagProvider: ICloseCaptchaFlagProvider? = null

    /**
     * Overwrites the captcha provider and all three switches in one call, so passing false resets
     * any switch that was turned on earlier.
     */
    @JvmStatic
    fun init(
            closeCaptchaFlagProvider: ICloseCaptchaFlagProvider?,
            enableDebugUtils: Boolean,
            enableUiSwitch: Boolean,
            enableUiV2: Boolean
    ) {
        this.closeCaptchaFlagProvider = closeCaptchaFlagProvider
        this.enableDebugUtils = enableDebugUtils
        this.enableUiSwitch = enableUiSwitch
        this.enableUiV2 = enableUiV2
    }

    fun saveAccount(username: String, password: String) {
        // With no application context nothing is saved, and the same null context makes
        // getHistoryAccounts return an empty list.
        val editor = getAccountSP()?.edit() ?: return
        if (getAccountSP()?.contains(username) == true) {
            editor.remove(username)
            editor.remove(getAccountTimestampKey(username))
            // Saving a username again moves it to the front of the history, because the put below
            // gives it a fresh timestamp.
            editor.apply()
            Timber.d("username: $username is already exist, first remove it.")
        }
        // The old entries are gone before the trim counts, so only the others are trimmed.
        checkAndRemoveRedundant()
        editor.putString(username, password)
                .putLong(getAccountTimestampKey(username), System.currentTimeMillis())
                .apply()
        Timber.d("username: $username is added.")
    }

    fun getHistoryAccounts(): List<DebugAccount> {
        val debugAccounts = mutableListOf<DebugAccount>()
        val timestamps = hashMapOf<String, Long>()
        getAccountSP()?.all?.entries?.forEach {
            if (it.key.startsWith(PREFIX_TIMESTAMP)) {
                // Timestamp entries go into a lookup map, and every other entry is read as a
                // username and password pair.
                timestamps[it.key] = it.value as Long
            } else {
                debugAccounts.add(DebugAccount(it.key, it.value as String))
            }
        }
        // Returns the accounts newest first, using the ordering from debugAccountComparator.
        return debugAccounts.sortedWith(Comparator(debugAccountComparator(timestamps)))

    }

    private fun checkAndRemoveRedundant() {
        val sp = getAccountSP() ?: return
        val all = sp.all ?: return
        val debugAccounts = mutableListOf<DebugAccount>()
        val timestamps = hashMapOf<String, Long>()
        // The check counts entries, not accounts, so a MAX_SIZE of 20 means trimming starts once
        // 10 accounts are stored.
        if (all.size >= MAX_SIZE) {
            all.entries.forEach {
                if (it.key.startsWith(PREFIX_TIMESTAMP)) {
                    timestamps[it.key] = it.value as Long
                } else {
                    debugAccounts.add(DebugAccount(it.key, it.value as String))
                }
            }
            val result = debugAccounts.sortedWith(Comparator(debugAccountComparator(timestamps)))
            val editor = sp.edit()
            result.forEachIndexed { index, debugAccount ->
                // each account takes two entries: the password and its timestamp
                if (index >= MAX_SIZE / 2 - 1) {
                    editor.remove(debugAccount.username)
                    editor.remove("$PREFIX_TIMESTAMP${debugAccount.username}")
                }
            }
            editor.apply()
        }
    }


    /**
     * Orders by descending save time. An account with no timestamp counts as 0, so it sorts after
     * any account that has one.
     */
    private fun debugAccountComparator(timeMap: HashMap<String, Long>): (DebugAccount, DebugAccount) -> Int =
            { o1, o2 ->
                val t1: Long = timeMap?.get(getAccountTimestampKey(o1.username)) ?: 0
                val t2: Long = timeMap?.get(getAccountTimestampKey(o2.username)) ?: 0
                t2.compareTo(t1)
            }

    private fun getAccountTimestampKey(username: String): String {
        return "$PREFIX_TIMESTAMP$username"
    }

    private fun getAccountSP() = TorvoVexInfo.getApplicationContext()
            ?.getSharedPreferences(SP_ACCOUNT_FILE_NAME, Context.MODE_PRIVATE)

}
