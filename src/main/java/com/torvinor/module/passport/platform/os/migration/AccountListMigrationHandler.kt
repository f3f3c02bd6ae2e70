/*
 * Stores and reads one boolean flag for the account-list migration in the preference file
 * "passport_os_sp" under the key "account_list_transfer_key". Each method first checks the
 * optional RuntimeDirector `m__m`; when it reports a redirect for that method's index, the call
 * goes to `invocationDispatch` and the local body is skipped.
 */
package com.torvinor.module.passport.platform.os.migration

import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.PreferenceUtils

object AccountListMigrationHandler {

    @JvmField
    var m__m: RuntimeDirector? = null

    fun setAccountListMigrationStatus(status: Boolean) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, status)
            return
        }

        PreferenceUtils.saveBoolean(
            ComboApplication.getContext(),
            "passport_os_sp",
            "account_list_transfer_key",
            status
        )
    }

    fun getAccountListMigrationStatus(): Boolean {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            // Index 1 belongs to this getter, and the dispatched result is cast to Boolean outside
            // the try block.
            return director.invocationDispatch(1, this, *ArrayHelper.EMPTY) as Boolean
        }

        return try {
            val b =
                PreferenceUtils.getBoolean(
                    ComboApplication.getContext(),
                    "passport_os_sp",
                    "account_list_transfer_key"
                )
            PassportLogUtil.d("getAccountListMigrationStatus: $b")
            b
        } catch (e: Exception) {
            false
        }
    }
}
