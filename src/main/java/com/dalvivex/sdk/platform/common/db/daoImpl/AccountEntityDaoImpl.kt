/*
 * Stores and reads saved accounts in the account table. Every read goes through query(), which
 * sorts by login_time and then id, both descending, so "first" means the latest login and, on
 * equal times, the later-inserted row. Writes go through saveOrUpdate(), which finds an existing
 * row by id or by uid and type before it chooses between update and insert;
 * saveGuestAccountEntity() runs it in a transaction after clearing other guest rows.
 */
package com.dalvivex.sdk.platform.common.db.daoImpl

import android.content.ContentValues
import android.database.Cursor
import com.dalvivex.sdk.platform.common.db.PlatformDbHelper
import com.dalvivex.sdk.platform.common.db.dao.AccountEntityDao
import com.dalvivex.sdk.platform.entity.AccountEntity

/** [AccountEntityDao] over the platform SQLite database. */
class AccountEntityDaoImpl : AccountEntityDao {
    /**
     * A getter rather than a stored value, so each call asks PlatformDbHelper again and picks up a
     * new helper after a reset.
     */
    private val helper get() = PlatformDbHelper.get()

    override fun countByTypes(vararg types: Int): Long {
        if (types.isEmpty()) return 0L
        // For types 1 and 3 the clause reads "type IN (?,?)" with the args "1" and "3"; use closes
        // the cursor even on the early return.
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM ${PlatformDbHelper.ACCOUNT} WHERE type IN (${placeholders(types.size)})",
            types.map { it.toString() }.toTypedArray()
        ).use { c -> return if (c.moveToFirst()) c.getLong(0) else 0L }
    }

    override fun getAllByTypesOrderByLoginTime(vararg types: Int): List<AccountEntity> {
        if (types.isEmpty()) return emptyList()
        return query("type IN (${placeholders(types.size)})", types.map { it.toString() }.toTypedArray(), null)
    }

    override fun getFirstAccountEntityByTypes(vararg types: Int): AccountEntity? {
        if (types.isEmpty()) return null
        // The limit "1" makes SQLite return only the newest matching row.
        return query("type IN (${placeholders(types.size)})", types.map { it.toString() }.toTypedArray(), "1")
            .firstOrNull()
    }

    override val firstAccountEntity: AccountEntity?
        get() = query(null, null, "1").firstOrNull()

    override fun getFirstAccountEntityByUid(uid: String?): AccountEntity? {
        // A uid saved under several types yields the row with the newest login.
        if (uid.isNullOrEmpty()) return null
        return query("uid = ?", arrayOf(uid), "1").firstOrNull()
    }

    override fun deleteById(id: Long) {
        helper.writableDatabase.delete(PlatformDbHelper.ACCOUNT, "id = ?", arrayOf(id.toString()))
    }

    override fun saveOrUpdate(account: AccountEntity): AccountEntity {
        val db = helper.writableDatabase
        val values = toValues(account)
        // A positive id is taken as the row to update; otherwise the row is looked up by uid and
        // type, and 0 means there is none. Example: id 0, uid "a" and type 3, stored as row 5,
        // updates row 5.
        val existing = if (account.id > 0) account.id else findId(account.uid, account.type)
        // If the update touches no row, the account is inserted instead and takes the new row id
        // (insert gives -1 on failure, which then lands in id).
        if (existing > 0 &&
            db.update(PlatformDbHelper.ACCOUNT, values, "id = ?", arrayOf(existing.toString())) > 0
        ) {
            account.id = existing
        } else {
            account.id = db.insert(PlatformDbHelper.ACCOUNT, null, values)
        }
        return account
    }

    override fun saveGuestAccountEntity(guest: AccountEntity): AccountEntity {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Drops every guest row (type 3) whose uid differs from the new guest's, so a guest
            // with the same uid is updated in place, not duplicated.
            db.delete(PlatformDbHelper.ACCOUNT, "type = ? AND (uid IS NULL OR uid != ?)", arrayOf("3", guest.uid.orEmpty()))
            guest.type = 3
            // If saveOrUpdate throws, setTransactionSuccessful is not reached and endTransaction
            // rolls the delete back.
            saveOrUpdate(guest)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return guest
    }

    private fun findId(uid: String?, type: Int): Long {
        // With no uid to match, 0 sends saveOrUpdate to insert.
        if (uid.isNullOrEmpty()) return 0L
        helper.readableDatabase.rawQuery(
            "SELECT id FROM ${PlatformDbHelper.ACCOUNT} WHERE uid = ? AND type = ? LIMIT 1",
            arrayOf(uid, type.toString())
        ).use { c -> return if (c.moveToFirst()) c.getLong(0) else 0L }
    }

    private fun query(selection: String?, args: Array<String>?, limit: String?): List<AccountEntity> {
        helper.readableDatabase.query(
            PlatformDbHelper.ACCOUNT, null, selection, args, null, null, "login_time DESC, id DESC", limit
        ).use { c ->
            val list = ArrayList<AccountEntity>(c.count)
            while (c.moveToNext()) list.add(fromCursor(c))
            return list
        }
    }

    /**
     * placeholders(3) gives "?,?,?", one bound argument per type, so values never enter the SQL
     * text.
     */
    private fun placeholders(n: Int) = List(n) { "?" }.joinToString(",")

    /**
     * The id column is left out, so an insert gets a new id and an update keeps the row's id.
     */
    private fun toValues(a: AccountEntity) = ContentValues().apply {
        put("uid", a.uid)
        put("token", a.token)
        put("type", a.type)
        put("name", a.name)
        put("email", a.email)
        put("mobile", a.mobile)
        put("area_code", a.areaCode)
        put("country", a.country)
        put("login_account", a.loginAccount)
        put("login_time", a.loginTime)
        put("third_party_token", a.thirdPartyToken)
        put("third_party_login_timestamp", a.thirdPartyLoginTimestamp)
        put("google_name", a.googleName)
        put("facebook_name", a.facebookName)
        put("twitter_name", a.twitterName)
    }

    private fun fromCursor(c: Cursor) = AccountEntity().apply {
        // Columns are read by name; a missing column throws IllegalArgumentException instead of
        // filling the wrong field.
        id = c.getLong(c.getColumnIndexOrThrow("id"))
        uid = c.text("uid")
        token = c.text("token")
        type = c.getInt(c.getColumnIndexOrThrow("type"))
        name = c.text("name")
        email = c.text("email")
        mobile = c.text("mobile")
        areaCode = c.text("area_code")
        country = c.text("country")
        loginAccount = c.text("login_account")
        loginTime = c.getLong(c.getColumnIndexOrThrow("login_time"))
        thirdPartyToken = c.text("third_party_token")
        thirdPartyLoginTimestamp = c.getLong(c.getColumnIndexOrThrow("third_party_login_timestamp"))
        googleName = c.text("google_name")
        facebookName = c.text("facebook_name")
        twitterName = c.text("twitter_name")
    }

    private fun Cursor.text(column: String): String? = getString(getColumnIndexOrThrow(column))
}
