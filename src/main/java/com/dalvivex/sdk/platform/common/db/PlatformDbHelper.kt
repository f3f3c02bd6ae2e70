/*
 * Opens, creates and shares the platform SDK's SQLite file through one lazily built helper per
 * process. The DAO classes call get() for every operation, so they all work on the same helper;
 * reset() closes it, and the next get() opens the file again.
 */
package com.dalvivex.sdk.platform.common.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.torvinor.openapi.ComboApplication

/** The platform SDK's local database: the saved accounts and the store orders not yet finished. */
internal class PlatformDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // Account rows get their id from AUTOINCREMENT, because AccountEntityDaoImpl never writes
        // the id column.
        db.execSQL(
            "CREATE TABLE $ACCOUNT (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, token TEXT, type INTEGER, " +
                "name TEXT, email TEXT, mobile TEXT, area_code TEXT, country TEXT, login_account TEXT, " +
                "login_time INTEGER, third_party_token TEXT, third_party_login_timestamp INTEGER, " +
                "google_name TEXT, facebook_name TEXT, twitter_name TEXT)"
        )
        // The store order number is the primary key, so inserting the same number again conflicts,
        // and GoogleOrderDaoImpl's replace then overwrites that row.
        db.execSQL(
            "CREATE TABLE $ORDER (google_order_no TEXT PRIMARY KEY, order_no TEXT, product_id TEXT, " +
                "product_type TEXT, currency TEXT, amount TEXT, purchase_token TEXT, origin_json TEXT, signature TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // only one version so far
    }

    companion object {
        const val DB_NAME = "mdkos_platform.db"
        const val VERSION = 1
        const val ACCOUNT = "account"
        const val ORDER = "google_order"

        @Volatile
        private var instance: PlatformDbHelper? = null

        fun get(): PlatformDbHelper = instance ?: synchronized(this) {
            // Second check under the lock: two threads that both saw null still build only one
            // helper. The application context keeps no activity alive.
            instance ?: PlatformDbHelper(ComboApplication.getContext().applicationContext).also { instance = it }
        }

        /** Forgets the open helper (tests use a fresh application per test). */
        internal fun reset() = synchronized(this) {
            instance?.close()
            instance = null
        }
    }
}
