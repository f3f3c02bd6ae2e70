package com.torvinor.module.platform

import android.app.Activity
import android.app.AlertDialog
import com.landaren.combo.MHYCombo
import com.landaren.combo.interf.IAccountModuleInternal
import com.landaren.combo.language.MultiLangManager

/**
 * The player's token was found invalid: tell them with [message], drop the login state so the
 * game asks for a new login, then run [after].
 */
object TokenInvalidAction {

    fun invoke(activity: Activity?, message: String, after: (() -> Unit)?) {
        val done = {
            (MHYCombo.accountModule() as? IAccountModuleInternal)?.invalidLoginState()
            after?.invoke()
        }
        if (activity == null || activity.isFinishing) {
            done()
            return
        }
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(MultiLangManager.getString("tips_ok")) { _, _ -> done() }
                .show()
        }
    }
}
