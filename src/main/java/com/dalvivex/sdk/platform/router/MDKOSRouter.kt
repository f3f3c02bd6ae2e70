package com.dalvivex.sdk.platform.router

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.ListDevicesEntity
import com.dalvivex.sdk.platform.module.BaseActivity
import com.dalvivex.sdk.platform.pluginui.bindemail.BindEmailComboUIEvent
import com.dalvivex.sdk.platform.pluginui.bindemail.VerifyPhoneNumberComboUIEvent
import com.dalvivex.sdk.platform.pluginui.deviceremind.DeviceRemindComboUIEvent
import com.dalvivex.sdk.platform.pluginui.reactivation.ReactivateAccountComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.openapi.ComboApplication

/**
 * Where each step of the platform SDK's flows leads. Age-gate screens are hosted screens opened in
 * [SdkActivity] by class name; reactivation, new-device remind, bind email and guest bind are
 * replaceable UIs, prepared with their data and shown by interface id.
 */
object MDKOSRouter {
    private const val PKG = "com.dalvivex.sdk.platform.module"
    const val AGE_INPUT = "$PKG.other.AgeInputActivity"
    const val AGE_EMAIL_INPUT = "$PKG.pay.agegate.needvpc.AgeEmailInputActivity"
    const val AGE_EMAIL_RESEND = "$PKG.pay.agegate.needvpc.AgeEmailResendActivity"
    const val AGE_PARENT_CONSENT = "$PKG.pay.agegate.restrict.AgeParentConsentActivity"
    const val AGE_VIEW_DETAIL = "$PKG.pay.agegate.needvpc.AgeViewDetailActivity"
    const val SELECT_UI = "$PKG.login.SelectUiActivity"
    const val ACCOUNT_LOGIN = "$PKG.login.AccountLoginActivity"

    const val UI_ACCOUNT_LOGIN = "Login.OverseaAccountLogin"
    const val UI_ACCOUNT_LIST = "Login.OverseaAccountListLogin"
    const val UI_REACTIVATION = "Login.Reactivation"
    const val UI_DEVICE_ALERT = "Login.OverseaDeviceAlert"
    const val UI_BIND_EMAIL = "Login.OverseaBindEmail"
    const val UI_BIND_SELECT = "Login.OverseaBindAccountPopup"
    const val UI_VERIFY_PHONE = "Login.OverseaVerifyPhoneNumber"

    /**
     * The date picker of the login age gate; [nextRoute] is the screen that back leads to (null:
     * back closes the SDK screens).
     */
    @JvmStatic
    @JvmOverloads
    fun goToAgeGateDatePicker(nextRoute: String?, payload: String?, ticketId: String, isThirdPartyReg: Boolean = false) {
        openScreen(AGE_INPUT, nextRoute) {
            putExtra("age_gate_payload", payload)
            putExtra("age_gate_ticket", ticketId)
            putExtra("age_gate_third_party_reg", isThirdPartyReg)
        }
    }

    /** Asks a minor's parent email before paying. */
    @JvmStatic
    fun goToAgeGateVPCEmailInput(ticketId: String) {
        openScreen(AGE_EMAIL_INPUT, null) { putExtra("age_gate_ticket", ticketId) }
    }

    /** Waits for the parent's consent mail, which can be sent again after [coolDown] seconds. */
    @JvmStatic
    fun goToAgeGateVPCEmailResend(ticketId: String, parentEmail: String, coolDown: Int) {
        openScreen(AGE_EMAIL_RESEND, null) {
            putExtra("age_gate_ticket", ticketId)
            putExtra("age_gate_parent_email", parentEmail)
            putExtra("age_gate_cool_down", coolDown)
        }
    }

    /** Payment is restricted until a parent consents; the consent mail goes to [parentEmail]. */
    @JvmStatic
    fun goToAgeGateParentConsent(ticketId: String, parentEmail: String, coolDown: Int) {
        openScreen(AGE_PARENT_CONSENT, null) {
            putExtra("age_gate_ticket", ticketId)
            putExtra("age_gate_parent_email", parentEmail)
            putExtra("age_gate_cool_down", coolDown)
        }
    }

    /** The detail page of the parent-consent process; it comes back to the email input with [emailForVPC]. */
    @JvmStatic
    fun goToAgeGateViewDetail(ticketId: String, emailForVPC: String?) {
        openScreen(AGE_VIEW_DETAIL, AGE_EMAIL_INPUT) {
            putExtra("age_gate_ticket", ticketId)
            putExtra("age_gate_input_data", emailForVPC)
        }
    }

    /** The account must be reactivated first; [backModel] is the screen that cancelling leads to. */
    @JvmStatic
    fun gotoReactivateAccount(backModel: String?) {
        ReactivateAccountComboUIEvent.pendingBundle = Bundle().apply {
            putString(BaseActivity.EXTRA_BACK_MODEL, backModel)
        }
        ReactivateAccountComboUIEvent.prepareUI()
        ReplaceableUIManager.getInterfaceEvent(UI_REACTIVATION).showUI()
    }

    @JvmStatic
    fun backFromReactivateAccount() {
        val back = ReactivateAccountComboUIEvent.pendingBundle?.getString(BaseActivity.EXTRA_BACK_MODEL)
        ReactivateAccountComboUIEvent.pendingBundle = null
        ReplaceableUIManager.getInterfaceEvent(UI_REACTIVATION).closeUI()
        ReplaceableUIManager.getInterfaceEvent(if (back == SELECT_UI) UI_ACCOUNT_LIST else UI_ACCOUNT_LOGIN).showUI()
    }

    /**
     * Warns that other devices signed in lately; [deviceList] is their display text, the entity
     * goes along so that the remind can be acknowledged.
     */
    @JvmStatic
    fun gotoDeviceRemind(entity: ListDevicesEntity?, deviceList: String?) {
        DeviceRemindComboUIEvent.pendingBundle = Bundle().apply {
            putParcelable("device_remind_data", entity)
            putString("device_list", deviceList)
        }
        DeviceRemindComboUIEvent.presenter.entity = entity
        DeviceRemindComboUIEvent.prepareUI()
        ReplaceableUIManager.getInterfaceEvent(UI_DEVICE_ALERT).showUI()
    }

    @JvmStatic
    fun backFromDeviceRemind() {
        ReplaceableUIManager.getInterfaceEvent(UI_DEVICE_ALERT).closeUI()
        ReplaceableUIManager.getInterfaceEvent(UI_ACCOUNT_LIST).showUI()
    }

    /**
     * Suggests binding an email to the signed-in account (not from the device remind). An account
     * with a mobile verifies it first; the verified ticket ([BindEmailComboUIEvent.ticket]) then
     * binds the email.
     */
    @JvmStatic
    fun gotoBindEmail() {
        if (BindEmailComboUIEvent.ticket == null && !SdkConfig.getInstance().currentAccountEntity?.mobile.isNullOrEmpty()) {
            VerifyPhoneNumberComboUIEvent.prepareUI()
            ReplaceableUIManager.getInterfaceEvent(UI_VERIFY_PHONE).showUI()
            return
        }
        BindEmailComboUIEvent.pendingBundle = Bundle().apply { putInt("bind_email_source", 2) }
        BindEmailComboUIEvent.prepareUI()
        ReplaceableUIManager.getInterfaceEvent(UI_BIND_EMAIL).showUI()
    }

    /** Back from bind email: to the device remind when it came from there, else the screen just closes. */
    @JvmStatic
    fun backFromBindEmail() {
        val source = BindEmailComboUIEvent.pendingBundle?.getInt("bind_email_source", 2) ?: 2
        ReplaceableUIManager.getInterfaceEvent(UI_BIND_EMAIL).closeUI()
        if (source == 1 && DeviceRemindComboUIEvent.pendingBundle != null) {
            ReplaceableUIManager.getInterfaceEvent(UI_DEVICE_ALERT).showUI()
        }
    }

    /**
     * A guest chooses between registering a new account and binding an existing one; the caller has
     * put the flow's elements in place (`UIEventCoordinator.registerBindAccountUIFlow`).
     */
    @JvmStatic
    fun gotoGuestBindSelect() {
        ReplaceableUIManager.getInterfaceEvent(UI_BIND_SELECT).showUI()
    }

    /** Opens [model] in a new host on top of the current activity. */
    internal fun openScreen(model: String, backModel: String?, extras: Intent.() -> Unit) {
        val context: Context = ComboApplication.getCurrentActivity() ?: ComboApplication.getContext()
        val intent = Intent(context, SdkActivity::class.java)
        intent.putExtra(SdkActivity.EXTRA_MODEL, model)
        if (backModel != null) intent.putExtra(BaseActivity.EXTRA_BACK_MODEL, backModel)
        intent.extras()
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
