package com.dalvivex.sdk.platform.module.pay.agegate.needvpc

import android.content.Intent
import android.view.View
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.module.BaseActivity
import com.dalvivex.sdk.platform.module.pay.agegate.view.AgeViewDetailLayout

/**
 * Explains the parent-consent process of the payment age gate. Back returns to the parent email
 * input (the back model the router set) with the ticket and the email typed so far.
 */
class AgeViewDetailActivity(sdkActivity: SdkActivity, intent: Intent) : BaseActivity(sdkActivity, intent) {

    private val ticketId = intent.getStringExtra("age_gate_ticket") ?: ""
    private val inputEmail = intent.getStringExtra("age_gate_input_data") ?: ""

    init {
        val layout = AgeViewDetailLayout(sdkActivity)
        layout.setBackOnClickListener(View.OnClickListener { onBackPressed(false) })
        sdkActivity.setContentView(layout)
    }

    override fun getBackData(): Intent = Intent()
        .putExtra("age_gate_ticket", ticketId)
        .putExtra("age_gate_input_data", inputEmail)
        // The email input skips its entry trace when it comes back from here.
        .putExtra("age_gate_from_view_detail", true)
}
