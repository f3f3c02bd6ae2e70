package com.torvinor.module.platform

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import com.landaren.combo.interf.INormalCallback
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * Plain confirm dialogs on the activity on top.
 */
object CommonUIManager {

    /**
     * The answers to a confirm dialog. The left button is cancel, the right one confirm; override
     * either the button pair or onCancel/onConfirm. Back is ignored unless [onBackPressed] acts.
     */
    interface IConfirmAction {
        fun onCancel() {}
        fun onConfirm() {}
        fun onLeftButtonClick(extraData: JSONObject?, callback: INormalCallback?) = onCancel()
        fun onRightButtonClick(extraData: JSONObject?, callback: INormalCallback?) = onConfirm()
        fun onBackPressed() {}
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
                .setNegativeButton(cancelText) { _, _ -> action.onLeftButtonClick(null, null) }
                .setPositiveButton(confirmText) { _, _ -> action.onRightButtonClick(null, null) }
                .setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) action.onBackPressed()
                    keyCode == KeyEvent.KEYCODE_BACK
                }
                .show()
        }
    }
}
