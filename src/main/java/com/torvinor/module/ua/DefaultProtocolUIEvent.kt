/*
 * Opens ProtocolActivity from the current activity and hands the BasePresenter it was built with
 * to the base class as the lifecycle presenter. Closing the UI also reports the finish to that
 * presenter. As in the presenter, each member first offers the call to m__m under its own index (0
 * to 3).
 */
package com.torvinor.module.ua

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.plugin.ui.BaseActivityComboUIEvent
import com.landaren.combo.plugin.ui.IUILifecycle
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.XDeviceUtils
import java.util.Locale

class DefaultProtocolUIEvent(private val presenter: BasePresenter, componentId: String) :
    BaseActivityComboUIEvent<IUILifecycle>(componentId) {
    override fun show() {
        m__m?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                return
            }
        }

        // Without a current activity, show returns silently and no screen appears.
        val activity = ComboApplication.getCurrentActivity() ?: return

        val intent = Intent(activity, ProtocolActivity::class.java)
        // With FLAG_ACTIVITY_CLEAR_TOP, if ProtocolActivity is already in the task, the activities
        // above it are finished instead of another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // For a cloud game on a device whose lowercased manufacturer is "huawei", the launch is
        // posted to the main looper 500 ms later; every other case starts at once.
        if (SDKInfo.isCloudGame() && XDeviceUtils.getDeviceManufacturer()
                .lowercase(Locale.ROOT) == "huawei"
        ) {
            Handler(Looper.getMainLooper()).postDelayed({
                startActivity(activity, intent)
            }, 500)
            return
        }
        startActivity(activity, intent)
    }

    override val lifecyclePresenter: IUILifecycle
        get() {
            m__m?.let {
                if (it.isRedirect(1)) {
                    return it.invocationDispatch(1, this, *ArrayHelper.EMPTY) as IUILifecycle
                }
            }

            // The presenter from the constructor serves as the lifecycle presenter, so the
            // screen's lifecycle calls, including onDestroy, reach BasePresenter.
            return presenter
        }

    override fun closeActivity(activity: Activity) {
        m__m?.let {
            if (it.isRedirect(2)) {
                it.invocationDispatch(2, this, activity)
                return
            }
        }

        activity.finish()
    }

    override fun closeUI() {
        m__m?.let {
            if (it.isRedirect(3)) {
                it.invocationDispatch(3, this, *ArrayHelper.EMPTY)
                return
            }
        }

        super.closeUI()
        // Runs after the base close, so the handler receives the accepted flag only once the UI
        // has been closed.
        presenter.onActivityFinish()
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
