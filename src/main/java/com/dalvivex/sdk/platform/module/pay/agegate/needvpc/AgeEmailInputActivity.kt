/*
 * Collects a parent's email address during the age gate and submits it to update a ticket. Ticket
 * ID, payload and any prefilled email come from intent extras and are captured by the click
 * listeners. A typed address must match EMAIL_PATTERN and then be confirmed in a dialog before the
 * presenter sends it. Closing or going back finishes the screen and ends the age gate flow, while
 * the detail button hands the typed address to the detail screen.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.needvpc

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.view.TimeClickListener
import com.landaren.combo.dialog.TwoButtonCustomDialog
import com.landaren.combo.support.ToastUtils
import com.landaren.combo.views.TwoButtonCustomDialogLayout
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.agegate.view.AgeEmailInputLayout
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import java.util.regex.Pattern

class AgeEmailInputActivity (sdkActivity: SdkActivity, intent: Intent) :
    BaseMvpActivity<AgeEmailInputPresenter>(sdkActivity, intent) {

    init {
        mPresenter.onCreate()
        // Missing extras fall back to empty strings or false, so the listeners below always hold
        // non-null values.
        val ticketId = intent.getStringExtra("age_gate_ticket") ?: ""
        val payload = intent.getStringExtra("age_gate_payload") ?: ""
        val inputEmail = intent.getStringExtra("age_gate_input_data") ?: ""
        val viewDetail = intent.getBooleanExtra("age_gate_from_view_detail", false)
        // The entry trace is skipped when the intent marks a return from the detail view.
        if (!viewDetail) {
            MDKOSTracker.traceParentConsent(3, 1, ticketId)
        }
        val layout = AgeEmailInputLayout(
            activity = sdkActivity,
            inputData = inputEmail,
            ticketId = ticketId
        )
        layout.setMainStyleListener(object : TimeClickListener() {
            override fun onSingleClick(view: View) {
                MDKOSTracker.traceParentConsent(3, 3, ticketId)
                // The field is read at click time, so the latest edits are what get validated.
                submitParentEmail(ticketId, layout.getInputEmail(), payload)
            }
        })
        layout.setViewDetailListener(object : TimeClickListener() {
            override fun onSingleClick(view: View) {
                MDKOSTracker.traceParentConsent(3, 4,
                    ticketId
                )
                // The current text goes along to the detail screen so it can be carried back as
                // the prefilled input.
                mSdkActivity.finish()
                MDKOSRouter.goToAgeGateViewDetail(ticketId = ticketId, emailForVPC = layout.getInputEmail())
            }
        })
        // Close and back both finish the screen and end the age gate flow.
        layout.setCloseOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mSdkActivity.finish()
                PaymentAgeValidator.endAgeGateFlow()
            }
        })
        sdkActivity.setContentView(layout)
    }

    override fun getPresenter(): AgeEmailInputPresenter {
        return AgeEmailInputPresenter(this)
    }

    /**
     * An invalid address only shows a toast and leaves the screen open; nothing is sent until the
     * dialog is confirmed.
     */
    private fun submitParentEmail(ticketId: String, email: String, payload: String) {
        if (EMAIL_PATTERN.matcher(email).matches()) {
            showConfirmParentEmailDialog(ticketId, email, payload)
        } else {
            ToastUtils.show(OSTools.getString("payment_age_gate_invalid_email"))
        }
    }

    private fun showConfirmParentEmailDialog(ticketId: String, email: String, payload: String) {
        // Declared first as a null var so the listener created before the dialog can still dismiss
        // it.
        var dialog: Dialog? = null
        // The dialog uses the current activity from ComboApplication rather than sdkActivity.
        val act: Activity = ComboApplication.getCurrentActivity()
        val listener: TwoButtonCustomDialogLayout.OnClickListener = object : TwoButtonCustomDialogLayout.OnClickListener {
            override fun onLeftButtonClick() {
                dialog?.dismiss()
                MDKOSTracker.traceParentConsent(3, 7, ticketId)
            }

            override fun onRightButtonClick() {
                dialog?.dismiss()
                // Only the right button starts the network update; the left button only dismisses
                // and traces.
                mPresenter.ageUpdateTicket(ticketId, email, payload)
                MDKOSTracker.traceParentConsent(3, 6, ticketId)
            }
        }
        dialog = TwoButtonCustomDialog(
            context = act,
            listener = listener,
            title = OSTools.getString("payment_age_gate_email_confirm_title"),
            content = PaymentAgeValidator.getConfirmTips(email),
            leftButtonName = OSTools.getString("payment_age_gate_email_confirm_cancel_btn"),
            rightButtonName = OSTools.getString("payment_age_gate_email_confirm_confirm_btn")
        )
        dialog.show()
        // Touching outside and back are both disabled after show, so the dialog closes only
        // through one of its two buttons.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        MDKOSTracker.traceParentConsent(3, 5, ticketId)
    }

    override fun onBackPressed(clearTop: Boolean) {
        mSdkActivity.finish()
        PaymentAgeValidator.endAgeGateFlow()
    }

    companion object {
        val EMAIL_PATTERN: Pattern = Pattern.compile("^[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,16}\$")
    }
}
