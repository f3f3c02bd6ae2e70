/*
 * Shows the payment age gate's parent-consent screen inside a host SdkActivity, with the layout
 * built from the cool-down and parent email read from the Intent. The main button asks the
 * presenter to send the consent request, and the presenter later calls startTiming back on this
 * activity. Closing the screen or pressing back finishes the host and ends the age-gate flow.
 */
package com.dalvivex.sdk.platform.module.pay.agegate.restrict

import android.content.Intent
import android.view.View
import com.landaRen.support.view.TimeClickListener
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator
import com.dalvivex.sdk.platform.module.pay.agegate.view.AgeParentConsentLayout
import com.dalvivex.sdk.platform.trace.MDKOSTracker

class AgeParentConsentActivity(sdkActivity: SdkActivity, intent: Intent) : BaseMvpActivity<AgeParentConsentPresenter>(sdkActivity, intent) {

    private val layout: AgeParentConsentLayout
    val mLayout: AgeParentConsentLayout
        get() = layout

    init {
        // The presenter is started before any extras are read or the layout is built.
        mPresenter.onCreate()
        // Missing string extras become empty strings and a missing cool-down becomes 0, so the
        // layout is always built.
        val ticketId = intent.getStringExtra("age_gate_ticket") ?: ""
        val payload = intent.getStringExtra("age_gate_payload") ?: ""
        val coolDown = intent.getIntExtra("age_gate_cool_down", 0)
        val parentEmail = intent.getStringExtra("age_gate_parent_email") ?: ""
        layout = AgeParentConsentLayout(sdkActivity, coolDown, parentEmail)
        layout.setMainStyleListener(object:TimeClickListener(){
            override fun onSingleClick(v: View?){
                submitSendEmail(ticketId)
                // Opening, clicking and closing each report the same ticket to the tracker with a
                // different second argument.
                MDKOSTracker.tracePaymentRestrict(0, 2, ticketId)
            }
        })

        layout.setCloseOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?){
                mSdkActivity.finish()
                PaymentAgeValidator.endAgeGateFlow()
                MDKOSTracker.tracePaymentRestrict(0, 3, ticketId)
            }
        })
        sdkActivity.setContentView(layout)
        MDKOSTracker.tracePaymentRestrict(0, 1, ticketId)
    }

    override fun getPresenter(): AgeParentConsentPresenter {
        return AgeParentConsentPresenter(this)
    }

    /**
     * Called by the presenter's ticket process once the consent response passes the ticket check.
     */
    fun startTiming(coolDown: Int) {
        layout.startTiming(coolDown)
    }

    fun submitSendEmail(ticketId: String) {
        mPresenter.requestParentConsent(ticketId)
    }

    /**
     * clearTop is ignored, so back behaves the same as the close button without the tracking
     * event.
     */
    override fun onBackPressed(clearTop: Boolean) {
        mSdkActivity.finish()
        PaymentAgeValidator.endAgeGateFlow()
    }
}
