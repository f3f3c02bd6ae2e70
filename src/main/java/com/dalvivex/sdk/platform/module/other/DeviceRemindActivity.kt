/*
 * Shows a warning that the account has been used on other devices, built from a ListDevicesEntity
 * passed in the intent under "device_remind_data". The init block either aborts login when that
 * extra is absent or installs a DeviceRemindLayout whose callbacks lead to three exits:
 * acknowledging the devices and finishing login, opening the email binding screen, or closing and
 * finishing login. Every overridden and public method first checks the shared companion m__m and,
 * when it reports a redirect for that method's index, hands the call to invocationDispatch instead
 * of running its own body. isClosed keeps login completion to at most once per instance.
 */
package com.dalvivex.sdk.platform.module.other

import android.content.Intent
import android.view.View
import com.torvinor.openapi.ComboApplication
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.ListDevicesEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.other.view.DeviceRemindLayout
import com.dalvivex.sdk.platform.trace.MDKOSTracker

class DeviceRemindActivity(sdkActivity: SdkActivity, intent: Intent) : BaseMvpActivity<DeviceRemindPresenter>(sdkActivity, intent) {
    /**
     * Set once loginSucceed has called afterLogin; declared before init, so it is already false
     * when the callbacks wired there can fire.
     */
    @JvmField
    var isClosed = false

    /**
     * Returns a fixed model class name rather than computing one.
     */
    override fun getBackModel(): String {
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, *ArrayHelper.EMPTY) as String
        } else {
            "com.dalvivex.sdk.platform.module.login.SelectUiActivity"
        }
    }

    override fun onBackPressed(clearTop: Boolean) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, clearTop)
        } else {
            // Records the back press in tracking before the base class handles it.
            MDKOSTracker.trackForeignDevice(1, 4)
            super.onBackPressed(clearTop)
        }
    }

    override fun getPresenter(): DeviceRemindPresenter {
        val runtimeDirector = m__m
        return if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, *ArrayHelper.EMPTY) as DeviceRemindPresenter
        } else {
            DeviceRemindPresenter(this)
        }
    }

    init {
        val entity = intent.getParcelableExtra<ListDevicesEntity>("device_remind_data")
        // Without the device list nothing can be shown, so the host activity is finished and login
        // is reported as failed with code -13 instead of completed.
        if (entity == null) {
            mSdkActivity.finish()
            LoginManager.getInstance().loginFailed(-13, "entity is null")
        } else {
            val contentView = DeviceRemindLayout(sdkActivity, entity)
            contentView.setAction(object : DeviceRemindLayout.Action {
                var m__m: RuntimeDirector? = null

                override fun notRemind() {
                    val runtimeDirector = m__m
                    if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                        runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                    } else {
                        // The acknowledgement is sent before completing login, so it is issued on
                        // every tap even when loginSucceed returns early because isClosed is
                        // already set.
                        mPresenter.ackNewerDevices(entity)
                        loginSucceed()
                        MDKOSTracker.trackForeignDevice(1, 5)
                    }
                }

                override fun bindEmail() {
                    val runtimeDirector = m__m
                    if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                        runtimeDirector.invocationDispatch(1, this, *ArrayHelper.EMPTY)
                    } else {
                        // Opens the bind-email screen but does not call loginSucceed, so login
                        // stays pending on this path.
                        gotoBindEmail()
                        MDKOSTracker.trackForeignDevice(1, 2)
                    }
                }
            })
            contentView.closeOnClickListener = object : View.OnClickListener {
                var m__m: RuntimeDirector? = null

                override fun onClick(v: View?) {
                    val runtimeDirector = m__m
                    if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                        runtimeDirector.invocationDispatch(0, this, v)
                    } else {
                        // Closing skips the acknowledgement and only finishes login.
                        loginSucceed()
                        MDKOSTracker.trackForeignDevice(1, 3)
                    }
                }
            }
            sdkActivity.setContentView(contentView)
            // Records in shared config that the reminder has been displayed, after the view is
            // installed.
            SdkConfig.getInstance().deviceRemindShown = true
            MDKOSTracker.trackForeignDevice(
                1,
                1
            )
        }
    }

    /**
     * Completes login once: the first call passes the current account to afterLogin and sets
     * isClosed, and later calls from either the not-remind or close action do nothing. Example:
     * tapping close twice triggers a single afterLogin.
     */
    fun loginSucceed() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY)
        } else if (!isClosed) {
            LoginManager.getInstance().afterLogin(false, false, false, false, SdkConfig.getInstance().currentAccountEntity, null, null, null)
            isClosed = true
        }
    }


    fun gotoBindEmail() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, *ArrayHelper.EMPTY)
        } else {
            // The intent targets SdkActivity and is started from whatever activity
            // ComboApplication reports as current; the "model" extra names the screen to host and
            // bind_email_source is passed as 1.
            val bindIntent = Intent(ComboApplication.getCurrentActivity(), SdkActivity::class.java)
            bindIntent.putExtra("model", "com.dalvivex.sdk.platform.module.bind.BindEmailActivity")
            bindIntent.putExtra("bind_email_source", 1)
            // Assigns a fixed combined flag value directly, replacing any flags already on the
            // intent.
            bindIntent.flags = 335544320
            ComboApplication.getCurrentActivity().startActivity(bindIntent)
        }
    }

    companion object {
        /**
         * Shared by every instance; each method consults it with its own redirect index.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
