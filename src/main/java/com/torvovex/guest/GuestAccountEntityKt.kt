/*
 * Converts a guest record into an AccountEntity; when m__m redirects index 0, invocationDispatch
 * gets a null target and the record instead.
 */
@file:JvmName("GuestAccountEntityKt")

package com.torvovex.guest

import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.AccountEntity

@JvmField
var m__m: RuntimeDirector? = null

/**
 * GuestAccountEntity 转换为 AccountEntity.
 *
 * @receiver GuestAccountEntity.
 */
fun GuestAccountEntity.toAccountEntity(): AccountEntity {
    val runtimeDirector = m__m
    return if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
        runtimeDirector.invocationDispatch(0, null, this) as AccountEntity
    } else {
        AccountEntity().apply {
            type = 3
            uid = guestId
            // Inside apply a bare loginTime means the AccountEntity's own property, hence the
            // label.
            loginTime = this@toAccountEntity.loginTime
            loginAccount = OSTools.getString("guest_account")
        }
    }
}
