package com.dalvivex.sdk.platform.pluginui.devicegrant

import android.os.Bundle
import android.text.TextUtils
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.BaseActivity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/**
 * Moves through the new-device grant pages: [start] parks the account that signed in on a new
 * device and opens the email page (the phone page when it has no email), [switchWay] goes to the
 * other way, [back] returns to the login, [granted] lets the login finish.
 */
class DeviceGrantPluginManager {

    /** Leaves [way]'s page for the other way's page. */
    fun switchWay(way: String) {
        ReplaceableUIManager.getInterfaceEvent(pageOf(way)).closeUI()
        show(if (way == WAY_EMAIL) WAY_MOBILE else WAY_EMAIL)
    }

    /** Gives up the grant on [way]'s page: the parked account is dropped, the login screen comes back. */
    fun back(way: String) {
        val backModel = DeviceGrantEmailComboUIEvent.pendingBundle?.getString(BaseActivity.EXTRA_BACK_MODEL)
        DeviceGrantEmailComboUIEvent.pendingBundle = null
        SdkConfig.getInstance().tempAccountEntity = null
        ReplaceableUIManager.getInterfaceEvent(pageOf(way)).closeUI()
        ReplaceableUIManager.getInterfaceEvent(
            if (backModel == MDKOSRouter.SELECT_UI) MDKOSRouter.UI_ACCOUNT_LIST else MDKOSRouter.UI_ACCOUNT_LOGIN
        ).showUI()
    }

    /** The device was granted on [way]'s page: the login finishes with [account] and its new token. */
    fun granted(way: String, account: AccountEntity, ageEntity: AgeEntity?) {
        val backModel = DeviceGrantEmailComboUIEvent.pendingBundle?.getString(BaseActivity.EXTRA_BACK_MODEL)
        DeviceGrantEmailComboUIEvent.pendingBundle = null
        SdkConfig.getInstance().tempAccountEntity = null
        LoginManager.getInstance().afterLogin(false, false, false, ageEntity != null, account, ageEntity,
            pageOf(way), backModel)
    }

    companion object {
        const val WAY_EMAIL = "Way_Email"
        const val WAY_MOBILE = "Way_BindMobile"

        fun pageOf(way: String): String =
            if (way == WAY_EMAIL) "Login.OverseaNewDeviceEmailVerify" else "Login.OverseaNewDevicePhoneVerify"

        /**
         * [account] signed in on a device its owner has not granted yet: it waits (as the temporary
         * account) for a code sent to its email, or to its phone when it has no email. [ageEntity]
         * is the age gate passed on the way; [backModel] the login screen that back returns to.
         */
        @JvmStatic
        fun start(account: AccountEntity, ageEntity: AgeEntity?, backModel: String?) {
            SdkConfig.getInstance().tempAccountEntity = account
            DeviceGrantEmailComboUIEvent.pendingBundle = Bundle().apply {
                putString(BaseActivity.EXTRA_BACK_MODEL, backModel)
                if (ageEntity != null) {
                    putString("age_gate_time", ageEntity.ageGateTime)
                    putString("age_gate_payload", ageEntity.ageGatePayload)
                    putBoolean("age_gate_third_party_reg", ageEntity.isThirdPartyReg)
                }
            }
            show(if (TextUtils.isEmpty(account.email) && !TextUtils.isEmpty(account.mobile)) WAY_MOBILE else WAY_EMAIL)
        }

        private fun show(way: String) {
            if (way == WAY_EMAIL) DeviceGrantEmailComboUIEvent.prepareUI() else DeviceGrantPhoneComboUIEvent.prepareUI()
            ReplaceableUIManager.getInterfaceEvent(pageOf(way)).showUI()
        }
    }
}
