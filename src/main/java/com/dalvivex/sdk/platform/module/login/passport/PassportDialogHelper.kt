/*
 * Shows the login flow's warning dialogs for a protective ban, an account suspension, an age check
 * and an unavailable age gate, and logs tracker events when each opens and when its buttons are
 * pressed. The two ban dialogs pass their texts and callbacks to the private showDialog. After 300
 * ms on the main thread, showDialog uses the common confirm UI when SDKInfo.isNap() is true, and
 * otherwise a one- or two-button dialog chosen by DialogType. Every method and every button
 * listener first checks the shared m__m director; if it redirects that index, the method hands
 * over its arguments and skips its own body. The account-ban dialog's button resets the oversea
 * login form through clearInput.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.content.Context
import android.os.Bundle
import android.view.View
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.module.platform.CommonUIManager
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.dialog.OneButtonDialog
import com.landaren.combo.dialog.OneButtonTitleDialog
import com.landaren.combo.dialog.TwoButtonCustomDialog
import com.landaren.combo.dialog.TwoButtonDialog
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ComboElement
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.views.OneButtonDialogView
import com.landaren.combo.views.OneButtonTitleDialogLayout
import com.landaren.combo.views.TwoButtonCustomDialogLayout
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.constants.Icon
import com.dalvivex.sdk.platform.coordinator.AccountLoginComboUIEvent
import com.dalvivex.sdk.platform.module.agegate.AgeValidator
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import android.app.Dialog
import org.json.JSONObject

object PassportDialogHelper {
    // Redirect hook set by the hotfix runtime
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Picks the layout in showDialog's non-Nap path only; the Nap path ignores it and always shows
     * a two-button confirm.
     */
    private enum class DialogType {
        ONE_BUTTON_DIALOG,
        TWO_BUTTON_DIALOG
    }

    /**
     * Asks the user to reset the password after a protective ban. Tracker code 1 is logged on the
     * call, 2 when the reset button is pressed and 3 on cancel, each before the matching callback
     * runs.
     */
    fun showProtectiveBanDialog(
        displayMsg: String?,
        onConfirmClick: () -> Unit,
        onCancelClick: () -> Unit = {}
    ) {
        val runtimeDirector = m__m
        // When the director is set and redirects index 0, the call and all its arguments go to
        // invocationDispatch and nothing below runs. Each method of this object has its own index,
        // 0 to 5.
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(
                0,
                this,
                displayMsg,
                onConfirmClick,
                onCancelClick
            )
            return
        }
        MDKOSTracker.trackProtectiveBan(1)
        showDialog(
            OSTools.getString("oversea_login_reset_password_title"),
            if (displayMsg.isNullOrEmpty()) {
                OSTools.getString("oversea_login_reset_password_msg")
            } else {
                displayMsg
            },
            OSTools.getString("oversea_login_reset_password_btn"),
            {
                PassportLogUtil.i("onNeedProtectiveBan Forget password clicked")
                MDKOSTracker.trackProtectiveBan(2)
                onConfirmClick()
            },
            OSTools.getString("cancel"),
            {
                PassportLogUtil.i("onNeedProtectiveBan Cancel clicked")
                MDKOSTracker.trackProtectiveBan(3)
                onCancelClick()
            },
            DialogType.TWO_BUTTON_DIALOG
        )
    }

    /**
     * Tells the user the account is suspended; confirming with "next" clears the login form
     * through clearInput. In the native path, ONE_BUTTON_DIALOG means the cancel text and the
     * empty cancel action are not shown. In the Nap path they appear as the left button, which
     * only closes the confirm.
     */
    fun showAccountBanDialog(displayMsg: String?) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, displayMsg)
            return
        }
        // Logged at once, before the 300 ms delay in showDialog, so it is recorded before any
        // dialog is built.
        MDKOSTracker.trackAccountBan(1)
        showDialog(
            OSTools.getString("account_suspended_title"),
            if (displayMsg.isNullOrEmpty()) {
                OSTools.getString("account_suspended_default_content")
            } else {
                displayMsg
            },
            OSTools.getString("next"),
            { clearInput() },
            OSTools.getString("cancel"),
            {},
            DialogType.ONE_BUTTON_DIALOG
        )
    }

    /**
     * Shows the age check after 300 ms on the main thread, with tip text that AgeValidator builds
     * from ageGateTime; a null time is passed as an empty string. On age gate 2 the tracker codes
     * are 2 when requested, 3 on confirm and 4 on cancel.
     */
    fun showAgeVerifyDialog(
        ageGateTime: String?,
        onConfirmClick: () -> Unit,
        onCancelClick: () -> Unit = {}
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, ageGateTime, onConfirmClick, onCancelClick)
            return
        }
        MDKOSTracker.traceAgeGate(2, 2)
        android.os.Handler(android.os.Looper.getMainLooper())
            .postDelayed({
                // Declared before construction so that the listener, created in the same
                // expression, can dismiss the dialog it belongs to. It holds the dialog by the
                // time any button can be clicked.
                var dialog: Dialog? = null
                // The activity is read when the delayed block runs, not when showAgeVerifyDialog
                // was called.
                val activity: Context = ComboApplication.getCurrentActivity()
                dialog = TwoButtonCustomDialog(activity, object : TwoButtonCustomDialogLayout.OnClickListener {
                    override fun onLeftButtonClick() {
                        val runtimeDirector = m__m
                        // Inside a listener, the redirect index counts the listener's own methods
                        // from 0, and this is the listener rather than the helper object.
                        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                            runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                            return
                        }
                        // Dismisses first, so the callback runs after this dialog is closed.
                        dialog?.dismiss()
                        onCancelClick()
                        MDKOSTracker.traceAgeGate(2, 4)
                    }

                    override fun onRightButtonClick() {
                        val runtimeDirector = m__m
                        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                            runtimeDirector.invocationDispatch(1, this, *ArrayHelper.EMPTY)
                            return
                        }
                        dialog?.dismiss()
                        onConfirmClick()
                        MDKOSTracker.traceAgeGate(2, 3)
                    }
                }, OSTools.getString("account_age_verify_title"), AgeValidator.getValidationTips(ageGateTime.orEmpty()), OSTools.getString("cancel"), OSTools.getString("tips_confirm"))
                // The cancelable flags are set after show. With both false, back presses and
                // outside touches leave the dialog open, so only its two buttons close it.
                dialog.show()
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
            }, 300L)
    }

    /**
     * Unlike the other dialogs, this one is built and shown at once, without the 300 ms post, on
     * whatever thread calls it. Both the button listener and the title listener dismiss it, run
     * onConfirmClick and log ban code 2; code 1 is logged after it is shown.
     */
    fun showMaPendingDialog(onConfirmClick: () -> Unit = {}) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, onConfirmClick)
            return
        }
        var dialog: OneButtonDialog? = null
        dialog = OneButtonDialog(ComboApplication.getCurrentActivity(), object : OneButtonDialogView.OnClickListener {

            override fun onClick() {
                val runtimeDirector = PassportDialogHelper.m__m
                if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                    runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                    return
                }
                dialog?.dismiss()
                onConfirmClick()
                MDKOSTracker.traceAgeGateBan(0, 2)

            }

        }, object : OneButtonDialogView.OnTitleClickListener {
            override fun onClick(view: View?, id: Int) {
                val runtimeDirector = PassportDialogHelper.m__m
                if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                    // The title listener forwards its view and id as a two-element array, so the
                    // director receives the same arguments the method got.
                    runtimeDirector.invocationDispatch(0, this, *arrayOfNulls<Any>(2).also {
                        it[0] = view
                        it[1] = id
                    })
                    return
                }
                dialog?.dismiss()
                onConfirmClick()
                MDKOSTracker.traceAgeGateBan(0, 2)

            }

        }, "", Icon.getIconPath("sdk/img/nav_close_default.png"), OSTools.getString("account_age_gate_unavailable_description"), OSTools.getString("account_age_gate_unavailable_confirm"))
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        MDKOSTracker.traceAgeGateBan(0, 1)
    }

    /**
     * Shared by both ban dialogs. The title and dialogType are used only in the native path.
     * cancelMsg defaults to null, which the Nap path replaces with the "cancel" string and the
     * native two-button dialog receives as is.
     */
    private fun showDialog(
        title: String,
        displayMsg: String?,
        confirmMsg: String,
        onConfirmClick: () -> Unit,
        cancelMsg: String? = null,
        onCancelClick: () -> Unit,
        dialogType: DialogType
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(
                4, this, title, displayMsg, confirmMsg,
                onConfirmClick, cancelMsg, onCancelClick, dialogType
            )
            return
        }
        // Posting to the main looper moves the UI work onto the main thread and delays it by 300
        // ms; the current activity is looked up only when the post runs.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // For example, a Nap build given TWO_BUTTON_DIALOG still goes here and shows
            // displayMsg (null becomes empty) with cancel on the left and confirm on the right,
            // and no title.
            if (SDKInfo.isNap()) {
                val confirmAction = object : CommonUIManager.IConfirmAction {
                    override fun onLeftButtonClick(
                        extraData: JSONObject?,
                        callback: INormalCallback?
                    ) {
                        val runtimeDirector = PassportDialogHelper.m__m
                        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                            runtimeDirector.invocationDispatch(
                                0,
                                this,
                                *arrayOfNulls<Any>(2).also {
                                    it[0] = extraData
                                    it[1] = callback
                                }
                            )
                            return
                        }
                        // The confirm UI is closed by name before the callback runs; the left
                        // button maps to onCancelClick and the right one to onConfirmClick.
                        ReplaceableUIManager.closeUserInterface("Common.Confirm")
                        onCancelClick()
                    }

                    override fun onRightButtonClick(
                        extraData: JSONObject?,
                        callback: INormalCallback?
                    ) {
                        val runtimeDirector = PassportDialogHelper.m__m
                        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                            runtimeDirector.invocationDispatch(
                                1,
                                this,
                                *arrayOfNulls<Any>(2).also {
                                    it[0] = extraData
                                    it[1] = callback
                                }
                            )
                            return
                        }
                        ReplaceableUIManager.closeUserInterface("Common.Confirm")
                        onConfirmClick()
                    }

                    // Without a redirect this does nothing, so back neither closes the confirm nor
                    // calls either callback.
                    override fun onBackPressed() {
                        val runtimeDirector = PassportDialogHelper.m__m
                        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
                            runtimeDirector.invocationDispatch(2, this, *ArrayHelper.EMPTY)
                        }
                    }
                }
                CommonUIManager.showDefaultConfirm(
                    displayMsg.orEmpty(),
                    cancelMsg ?: OSTools.getString("cancel"),
                    confirmMsg,
                    confirmAction
                )
            } else {
                // Nullable and declared first so the listeners built inside the when can dismiss
                // the dialog they are part of.
                var dialog: Dialog? = null
                // As in the Nap path, the left button is cancel and the right is confirm; the
                // one-button layout only ever calls onConfirmClick.
                dialog = when (dialogType) {
                    DialogType.ONE_BUTTON_DIALOG -> OneButtonTitleDialog(ComboApplication.getCurrentActivity(), title, displayMsg, confirmMsg, object : OneButtonTitleDialogLayout.OnClickListener {
                        override fun onClick() {
                            val runtimeDirector = PassportDialogHelper.m__m
                            if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                                runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                                return
                            }
                            dialog?.dismiss()
                            onConfirmClick()
                        }
                    })

                    DialogType.TWO_BUTTON_DIALOG -> TwoButtonDialog(ComboApplication.getCurrentActivity(), object : TwoButtonDialog.OnClickListener {

                        override fun onLeftButtonClick() {
                            val runtimeDirector = PassportDialogHelper.m__m
                            if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                                runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                                return
                            }
                            dialog?.dismiss()
                            onCancelClick()
                        }

                        override fun onRightButtonClick() {
                            val runtimeDirector = PassportDialogHelper.m__m
                            if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                                runtimeDirector.invocationDispatch(1, this, *ArrayHelper.EMPTY)
                                return
                            }
                            dialog?.dismiss()
                            onConfirmClick()
                        }

                    }, title, displayMsg, cancelMsg, confirmMsg)
                }
                // Shown first and then made non-cancelable, so only the buttons can close it.
                dialog.show()
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
            }
        }, 300L)
    }

    /**
     * Resets the oversea account login form after a suspension notice. In the Nap path it blanks
     * the account and password elements and pushes both to updateUI in one list. Otherwise it
     * closes the login UI, stores a pending bundle with an empty username and then shows the login
     * UI again.
     */
    private fun clearInput() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(5, this, *ArrayHelper.EMPTY)
            return
        }
        try {
            val accountEvent = ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin")
            if (SDKInfo.isNap()) {
                val accountInput = accountEvent.elementsManager().getElement("Login.OverseaAccountLogin.AccountInput")
                accountInput.setText("")
                val passwordInput = accountEvent.elementsManager().getElement("Login.OverseaAccountLogin.PasswordInput")
                passwordInput.setText("")
                // Both elements go in one list, so a single updateUI call refreshes the two
                // blanked fields together.
                val updateList = ArrayList<ComboElement>()
                updateList.add(accountInput)
                updateList.add(passwordInput)
                accountEvent.updateUI(updateList)
            } else {
                ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").closeUI()
                val bundle = Bundle()
                bundle.putString("username","")
                AccountLoginComboUIEvent.setPendingBundle(bundle)
                ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
            }
        } catch (e: Throwable) {
            PassportLogUtil.d("Error:showAccountBanDialog:clearInput")
        }
    }
}
