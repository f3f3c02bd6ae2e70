package com.dalvivex.sdk.platform.module.login

import android.content.DialogInterface

/**
 * It holds no state, so one shared instance serves every age gate dialog.
 */
object AgeGateCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        // Cancelling the age gate dialog clears the flag, as its left button does
        LoginManager.getInstance().isShowAgeGateDialog = false
    }
}
