/*
 * Shows the account reactivation screen. Construction records trackActive(1), installs a
 * ReactivateAccountLayout and wires its confirm and cancel buttons. Confirm asks the presenter to
 * reactivate and navigates back from its callback; cancel navigates back at once and then records
 * trackActive(5). PassportOSHelper.isOpenPassport() picks the presenter class, and the same check
 * picks the back target in getBackModel. getBackData attaches the reactivate username to the
 * shared static PassportActivity.backIntent.
 */
package com.dalvivex.sdk.platform.module.login

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.module.login.passport.PassportReactivateAccountPresenter
import com.dalvivex.sdk.platform.module.login.view.ReactivateAccountLayout
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.torvovex.AccountManager

class ReactivateAccountActivity(activity: SdkActivity, intent: Intent) :
    BaseMvpActivity<ReactivateAccountPresenter>(activity, intent) {
    private var mLayout: ReactivateAccountLayout? = null
    override fun getPresenter(): ReactivateAccountPresenter?
        {
            return if (m__m != null && m__m!!.isRedirect(
                    0
                )
            ) {
                m__m!!.invocationDispatch(
                    0,
                    this,
                    *ArrayHelper.EMPTY
                ) as ReactivateAccountPresenter
            } else if (PassportOSHelper.isOpenPassport()) {
                // Both presenter variants receive this activity, so the choice changes behaviour
                // but not the wiring.
                PassportReactivateAccountPresenter(this)
            } else ReactivateAccountPresenter(this)
        }

    override fun getBackModel(): String {
        if (m__m != null && m__m!!.isRedirect(
                1
            )
        ) {
            return m__m!!.invocationDispatch(
                1,
                this,
                *ArrayHelper.EMPTY
            ) as String
        }
        // A backModel that is already set wins over both computed targets.
        if (!TextUtils.isEmpty(backModel)) {
            return backModel
        }
        return if (PassportOSHelper.isOpenPassport()) {
            // With passport enabled, any entry from AccountManager.getAccountList() leads to
            // SelectUiActivity; a null or empty list falls back to AccountLoginActivity.
            val accountList: Collection<*>? = AccountManager.getAccountList()
            val needSelect = !(accountList == null || accountList.isEmpty())
            if (needSelect) SelectUiActivity::class.java.name else AccountLoginActivity::class.java.name
        } else {
            // Otherwise the count from getAccountListCountExcludeThirdParty must be above zero to
            // choose SelectUiActivity; a count of 0 returns AccountLoginActivity.
            val needSelectUi: Boolean = PassportOSHelper.getAccountListCountExcludeThirdParty() > 0
            if (needSelectUi) SelectUiActivity::class.java.name else AccountLoginActivity::class.java.name
        }
    }

    override fun getBackData(): Intent? {
        return if (m__m != null && m__m!!.isRedirect(
                2
            )
        ) {
            m__m!!.invocationDispatch(
                2,
                this,
                *ArrayHelper.EMPTY
            ) as Intent?
        } else {
            val username = PassportOSHelper.getReactivateUserName()
            // With no reactivate username, the shared backIntent is returned unchanged and may be
            // null.
            if (username != null) {
                val bundle = Bundle()
                bundle.putString("username", username)
                // The Intent is created lazily and stored in the static
                // PassportActivity.backIntent. The "activity_bundle" extra therefore stays on that
                // shared object after this screen, until a later putExtra replaces it.
                if (PassportActivity.backIntent == null) {
                    PassportActivity.backIntent = Intent()
                }
                val intent: Intent? = PassportActivity.backIntent
                intent?.putExtra("activity_bundle", bundle)
            }
            PassportActivity.backIntent
        }
    }

    override fun onDestroy() {
        if (m__m != null && m__m!!.isRedirect(
                3
            )
        ) {
            // Under redirection super.onDestroy is not called here.
            m__m!!.invocationDispatch(
                3,
                this,
                *ArrayHelper.EMPTY
            )
            return
        }
        super.onDestroy()
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    init {
        MDKOSTracker.trackActive(1)
        mLayout = ReactivateAccountLayout(activity)
        activity.setContentView(mLayout)
        // Each listener calls isRedirect(0) on the activity's companion m__m but passes the
        // listener itself, not the activity, to invocationDispatch.
        mLayout!!.setMainStyleListener(object : View.OnClickListener {
            private var lastClickTime: Long = 0
            override fun onClick(v: View) {
                if (m__m != null && m__m!!.isRedirect(
                        0
                    )
                ) {
                    m__m!!.invocationDispatch(0, this, v)
                    return
                }
                // Ignore repeated clicks within the minimum interval.
                if (System.currentTimeMillis() - lastClickTime >= MIN_CLICK_INTERVAL) {
                    lastClickTime = System.currentTimeMillis()
                    // Navigation back happens only when reactivate invokes this callback, so a
                    // reactivation that never calls it keeps the screen open.
                    mPresenter!!.reactivate { onBackPressed(true) }
                }
            }

            // Although it is declared after onClick, this is initialised when the listener object
            // is built, before any click can arrive.
            private val MIN_CLICK_INTERVAL = 600
        })
        mLayout!!.setCancelListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (m__m != null && m__m!!.isRedirect(
                        0
                    )
                ) {
                    m__m!!.invocationDispatch(0, this, v)
                    return
                }
                onBackPressed(true)
                MDKOSTracker.trackActive(5)
            }
        })
    }
}
