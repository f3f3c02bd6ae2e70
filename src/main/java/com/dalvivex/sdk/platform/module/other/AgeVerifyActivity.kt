/*
 * Builds the age-verification screen from intent extras and connects its two buttons. Cancel
 * returns to a login screen, and the main button asks AgeVerifyPresenter to load a ticket for the
 * payload. Showing the screen, pressing the main button and pressing back each record a
 * traceAgeGate event. getBackModel picks the back target using the same saved-account check as
 * cancel.
 */
package com.dalvivex.sdk.platform.module.other

import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.landaRen.support.view.TimeClickListener
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.module.agegate.AgeEntity
import com.dalvivex.sdk.platform.module.other.view.AgeVerifyLayout
import com.dalvivex.sdk.platform.trace.MDKOSTracker

class AgeVerifyActivity(sdkActivity: SdkActivity, intent: Intent) : BaseMvpActivity<AgeVerifyPresenter>(sdkActivity, intent) {

    init {
        // The presenter is started before the layout and its listeners that call it are created.
        mPresenter.onCreate()
        // Missing extras fall back to an empty string, or to false for the third-party flag.
        val time = intent.getStringExtra("age_gate_time") ?: ""
        val payload = intent.getStringExtra("age_gate_payload") ?: ""
        val isThirdParty = intent.getBooleanExtra("age_gate_third_party_reg", false)
        val layout = AgeVerifyLayout(sdkActivity, AgeEntity(time, payload, isThirdParty))
        layout.setCancelListener(object : TimeClickListener() {
            override fun onSingleClick(v: View) {
                // Return to the account list if saved accounts exist, otherwise to the account login
                if (AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
                } else {
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
                }
            }
        })
        layout.setMainStyleListener(object : TimeClickListener() {
            override fun onSingleClick(v: View) {
                // The payload read from the intent is the one sent to loadTicket.
                mPresenter.loadTicket(payload)
                MDKOSTracker.traceAgeGate(2, 3)
            }
        })
        sdkActivity.setContentView(layout)
        MDKOSTracker.traceAgeGate(2, 2)
    }

    override fun getPresenter(): AgeVerifyPresenter {
        return AgeVerifyPresenter(this)
    }

    /**
     * A backModel that is already set wins; otherwise the target is the selection screen when
     * accounts of types 2 or 3 exist, and the account-login activity when none do.
     */
    override fun getBackModel(): String {
        if (!TextUtils.isEmpty(backModel)) return backModel
        if (AccountEntityDaoImpl().countByTypes(2, 3) > 0) {
            return "com.dalvivex.sdk.platform.module.login.SelectUiActivity"
        }
        return "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
    }

    override fun onBackPressed(clearTop: Boolean) {
        // The back trace is recorded after the base class has handled navigation.
        super.onBackPressed(clearTop)
        MDKOSTracker.traceAgeGate(2, 4)
    }
}
