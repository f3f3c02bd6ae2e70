package com.torvinor.module.platform

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication

/**
 * Plain confirm dialogs on the activity on top.
 */
object CommonUIManager {

    interface IConfirmAction {
        fun onCancel()
        fun onConfirm()
    }

    private val main = Handler(Looper.getMainLooper())

    /** Shows [content] with two buttons; without an activity nothing shows and nothing is called. */
    fun showDefaultConfirm(content: String, cancelText: String, confirmText: String, action: IConfirmAction) {
        main.post {
            val activity = ComboApplication.getCurrentActivity()
            if (activity == null || activity.isFinishing) {
                ComboLog.w("confirm dialog without activity: $content")
                return@post
            }
            AlertDialog.Builder(activity)
                .setMessage(content)
                .setCancelable(false)
                .setNegativeButton(cancelText) { _, _ -> action.onCancel() }
                .setPositiveButton(confirmText) { _, _ -> action.onConfirm() }
                .show()
        }
    }
}
