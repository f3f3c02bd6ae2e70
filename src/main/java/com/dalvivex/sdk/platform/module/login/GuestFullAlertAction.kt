package com.dalvivex.sdk.platform.module.login

import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import org.json.JSONObject

/**
 * The button of the "guest places are used up" alert: it closes the alert and leaves the player
 * on the login screen to sign in with an account.
 */
class GuestFullAlertAction : (JSONObject, INormalCallback) -> Unit {
    override fun invoke(params: JSONObject, callback: INormalCallback) {
        ReplaceableUIManager.closeUserInterface("Common.Alert")
    }
}
