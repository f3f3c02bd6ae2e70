package com.torvinor.module.platform

import android.app.Activity
import com.landaren.combo.MHYCombo
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData

/**
 * Before paying: the platform's signed-in user must be the account the game's account module
 * holds; if both are known and differ, the pay must not start.
 */
object AccountMismatchChecker {

    fun isMismatch(activity: Activity?): Boolean {
        val platformId = SDKData.getInstance().userData?.openId
        val accountId = MHYCombo.accountModule()?.accountId
        val mismatch = !platformId.isNullOrEmpty() && !accountId.isNullOrEmpty() && platformId != accountId
        if (mismatch) ComboLog.w("account mismatch on pay (${activity?.localClassName})")
        return mismatch
    }
}
