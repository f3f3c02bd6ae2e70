/*
 * Chooses the account used for payment: the first account from PassportOSHelper when it has both
 * uid and token, otherwise the current account held by SdkConfig.
 */
package com.dalvivex.sdk.platform.common.utils

import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity

object AccountUtils {
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * 获取支付用的账户信息
     * 首个账户的 uid 或 token 为空时，改用当前账户
     */
    @JvmStatic
    fun getAccountInfo4Pay(): AccountEntity? {
        m__m?.takeIf { it.isRedirect(0) }?.run {
            return invocationDispatch(0, null, *ArrayHelper.EMPTY) as AccountEntity?
        } ?: run {

            val account = PassportOSHelper.getFirstAccount()
            // A null first account makes both checks true, so the fallback is used, and that
            // fallback may itself be null.
            return if (account?.uid.isNullOrEmpty() || account?.token.isNullOrEmpty()) {
                SdkConfig.getInstance().currentAccountEntity
            } else {
                account
            }
        }
    }
}
