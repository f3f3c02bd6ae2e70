package com.torvinor.module.ua

import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.module.ua.data.UserAgreementInfoEntity
import com.landaren.combo.common.ComboResponseCallback

/**
 * Turns the server's version check into the entry to cache, from the entry the decision was made
 * on ([cacheEntity], null on first launch) and whether the page was opened from it ([isShow]).
 * A newer major, or no entry yet, marks the page to show (needShow 1; isUpdate when an older
 * version was known); a change of the minimum only keeps the entry's state. The entry is handed to
 * [modifiedCallback] only when the server reports a change.
 */
internal class CompareProtocolCallback(
    private val cacheEntity: UserAgreementCacheEntity?,
    private val isShow: Boolean,
    private val modifiedCallback: (cacheEntity: UserAgreementCacheEntity) -> Unit,
) : ComboResponseCallback<UserAgreementInfoEntity>() {

    override fun onSuccess(response: UserAgreementInfoEntity?) {
        if (response == null || !response.isModified) return
        modifiedCallback(updatedEntry(response))
    }

    override fun onFailure(errCode: Int, t: Throwable) {
        ComboLog.w("user agreement version check failed ($errCode), keeping the cached state", t)
    }

    fun updatedEntry(response: UserAgreementInfoEntity): UserAgreementCacheEntity {
        val server = response.userAgreement
        val old = cacheEntity
        val entry = UserAgreementCacheEntity(major = server.major, minimum = server.minimum)
        when {
            old == null -> {
                entry.needShow = 1
                entry.isUpdate = false
            }
            server.major > old.major -> {
                entry.needShow = 1
                entry.isUpdate = true
            }
            else -> {
                entry.needShow = old.needShow
                entry.isUpdate = old.isUpdate
            }
        }
        return entry
    }
}
