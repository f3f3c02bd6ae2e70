package com.dalvivex.sdk.platform.common.db.dao

import com.dalvivex.sdk.platform.entity.AccountEntity

/** The saved accounts of the legacy login stack, newest login first. */
interface AccountEntityDao {
    fun countByTypes(vararg types: Int): Long

    fun getAllByTypesOrderByLoginTime(vararg types: Int): List<AccountEntity>

    fun getFirstAccountEntityByTypes(vararg types: Int): AccountEntity?

    /** The account that signed in last, of any type. */
    val firstAccountEntity: AccountEntity?

    fun getFirstAccountEntityByUid(uid: String?): AccountEntity?

    fun deleteById(id: Long)

    /** Saves the account under its uid and type (updating that row if there is one) and returns it with its row id. */
    fun saveOrUpdate(account: AccountEntity): AccountEntity

    /** Saves a guest as the only guest row, dropping an earlier guest, and returns it with its row id. */
    fun saveGuestAccountEntity(guest: AccountEntity): AccountEntity
}
