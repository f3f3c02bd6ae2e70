/*
 * Copies account data, once, from an older encrypted preferences file into the current
 * AccountRepository. A separate plain preferences file records the time of migration as its
 * marker. checkAndMigrationData reads that marker and runs migrateData only when it is missing or
 * zero. migrateData writes the marker before touching the old data, so a migration that fails is
 * not tried again. reset clears the marker so that the next check migrates again.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.landaren.platform.account.oversea.sdk.data.local.AccountRepository
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

object AccountDataMigrationManager {

    private const val TAG = "AccountDataMigrationManager"
    private const val OLD_DATA_FILE_NAME = "porte_os_account_pref"
    private const val SP_FILE_NAME = "porte_os_account_data_migration"
    private const val KEY_LAST_MIGRATION_TIME = "last_migration_time"

    /**
     * Returns true when a migration was run on this call, even if it failed inside, and false when
     * it was skipped.
     */
    internal fun checkAndMigrationData(
        applicationContext: Context,
        repository: AccountRepository
    ): Boolean {
        if (alreadyMigrated(applicationContext)) {
            LogUtils.d("AccountDataMigrationManager already migrated, skip")
            return false
        }
        migrateData(applicationContext, repository)
        return true
    }

    private fun migrateData(
        context: Context,
        repository: AccountRepository
    ) {
        LogUtils.d("AccountDataMigrationManager start migration")
        // Local helper that runs the block on the marker preferences when getSP gives them.
        fun foreach(target: (SharedPreferences) -> Unit) {
            getSP(context)?.let(target)
        }
        // The marker is stored first, with an asynchronous apply, so an exception in the copy
        // below still leaves it set.
        foreach {
            it.edit()
                .putLong(KEY_LAST_MIGRATION_TIME, System.currentTimeMillis())
                .apply()
        }
        try {
            // The old file is opened as EncryptedSharedPreferences under this master key and these
            // key and value schemes, and its entries decrypt only when these match the ones used
            // to write them.
            val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val sp = EncryptedSharedPreferences.create(
                context,
                OLD_DATA_FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // Reads the old file through the same AccountRepository accessors that the current
            // repository uses.
            val oldAccountRepository = AccountRepository(sp)
            val currentAccount = oldAccountRepository.getCurrentAccount()
            val signInHistory = oldAccountRepository.getSignInHistory(false)
            val lastSignedInUserName = oldAccountRepository.getLastSignedInUserName()
            // The current account is copied only when one exists, but history and the last user
            // name are always written as read.
            if (currentAccount != null) {
                repository.updateCurrentAccount(currentAccount)
            }
            repository.updateSignInHistory(signInHistory)
            repository.saveLastSignedInUserName(lastSignedInUserName)
            LogUtils.d("AccountDataMigrationManager migration finished.")
        } catch (t: Throwable) {
            LogUtils.e(
                "Error when migrateData " + t.message,
                t,
                traceKey = "torvoVexNonUI/accountManager/init",
                module = Module.API
            )
        }
    }

    internal fun reset(context: Context) {
        fun foreach(target: (SharedPreferences) -> Unit) {
            getSP(context)?.let(target)
        }
        foreach {
            it.edit().clear().apply()
        }
    }

    /**
     * Counts as migrated only when the stored time is above 0; a missing key reads as 0L.
     */
    private fun alreadyMigrated(context: Context): Boolean {
        fun foreach(target: (SharedPreferences) -> Long): Long {
            return getSP(context)?.let(target) ?: 0L
        }
        return foreach {
            it.getLong(KEY_LAST_MIGRATION_TIME, 0L)
        } > 0
    }

    private fun getSP(context: Context) =
        context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE)

}
