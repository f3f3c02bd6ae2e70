/*
 * Shows the age gate screen for asking for another parental consent email, driven by intent
 * extras. The constructor reads the ticket, parent email and cool-down, builds the layout, and
 * wires its main button to the presenter's resend request and its close button to ending the flow.
 * After a resend succeeds, the presenter calls startTiming to restart the layout's countdown. Each
 * screen event is traced with the ticket.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.needvpc

import android.content.Intent
import android.view.View
import com.landaRen.support.view.TimeClickListener
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.agegate.view.AgeEmailResendLayout
import com.dalvivex.sdk.platform.trace.MDKOSTracker

class AgeEmailResendActivity : BaseMvpActivity<AgeEmailResendPresenter> {

    constructor(sdkActivity: SdkActivity, intent: Intent) : super(sdkActivity, intent) {
        mPresenter.onCreate()
        // Missing string extras fall back to empty strings, and a missing cool-down falls back to
        // 0.
        val ticket = intent.getStringExtra("age_gate_ticket") ?: ""
        val payload = intent.getStringExtra("age_gate_payload") ?: ""
        val email = intent.getStringExtra("age_gate_parent_email") ?: ""
        val coolDown = intent.getIntExtra("age_gate_cool_down", 0)

        mLayout = AgeEmailResendLayout(sdkActivity, coolDown, email)

        // Taps arrive through onSingleClick, and each one sends a resend request and records a
        // trace.
        mLayout.setMainStyleListener(object : TimeClickListener() {
            override fun onSingleClick(v: View?) {
                submitResendEmail(ticket, payload)
                MDKOSTracker.traceParentConsent(3, 9, ticket)
            }
        })
        mLayout.setCloseOnClickListener(View.OnClickListener {
            mSdkActivity.finish()
            PaymentAgeValidator.endAgeGateFlow()
            MDKOSTracker.traceParentConsent(3, 10, ticket)
        })
        sdkActivity.setContentView(mLayout)

        MDKOSTracker.traceParentConsent(3, 8, ticket)
    }

    val mLayout: AgeEmailResendLayout

    override fun getPresenter(): AgeEmailResendPresenter {
        return AgeEmailResendPresenter(this)
    }

    /**
     * The presenter calls this only after the validator accepts a resend response.
     */
    fun startTiming(coolDown: Int) {
        mLayout.startTiming(coolDown)
    }

    private fun submitResendEmail(ticketId: String, payload: String) {
        mPresenter.ageEmailResend(ticketId)
    }

    /**
     * Back ends the flow the same way the close button does, but records no trace.
     */
    override fun onBackPressed(clearTop: Boolean) {
        mSdkActivity.finish()
        PaymentAgeValidator.endAgeGateFlow()
    }
}
