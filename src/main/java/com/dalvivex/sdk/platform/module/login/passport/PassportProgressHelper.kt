/*
 * Wraps the loading toast shown around a passport request, tied to the activity that was current
 * when the helper was built. Create one instance per request. showProgressWithLoading shows the
 * toast only while that activity is alive. hideProgressWithLoading closes it and then drops the
 * activity, so the instance shows nothing afterwards. Each member first defers to the companion
 * RuntimeDirector when one is set and reports a redirect for that member's index.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.app.Activity
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.language.MultiLangManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class PassportProgressHelper {
    companion object {
        /**
         * Shared by all instances; while it is null, every member runs its own body.
         */
        private var runtimeDirector: RuntimeDirector? = null
    }

    /**
     * Captured once at construction, so a later change of the current activity is not followed.
     */
    var activity: Activity? = ComboApplication.getCurrentActivity()
        get() {
            runtimeDirector?.let {
                if (it.isRedirect(0)) {
                    return it.invocationDispatch(0, this, ArrayHelper.EMPTY) as Activity?
                }
            }
            return field
        }
        set(value) {
            runtimeDirector?.let {
                if (it.isRedirect(1)) {
                    it.invocationDispatch(1, this, value)
                    return
                }
            }
            field = value
        }

    fun showProgressWithLoading(noticeText: String? = null) {
        runtimeDirector?.let {
            if (it.isRedirect(2)) {
                it.invocationDispatch(2, this, noticeText)
                return
            }
        }
        activity.let { activity ->
            if (activity != null && !activity.isFinishing) {
                // Null or empty text falls back to the localized "phone_message_request" string.
                val text = if (noticeText.isNullOrEmpty()) {
                    MultiLangManager.getString("phone_message_request")
                } else {
                    noticeText
                }
                ReplaceableUIManager.showToastWithLoading(text)
            } else {
                // No toast is shown for a missing or finishing activity, and the reference is
                // dropped so the helper no longer holds it.
                this.activity = null
            }
        }
    }

    fun hideProgressWithLoading() {
        runtimeDirector?.let {
            if (it.isRedirect(3)) {
                it.invocationDispatch(3, this, ArrayHelper.EMPTY)
                return
            }
        }
        activity.let { activity ->
            if (activity != null && !activity.isFinishing) {
                ReplaceableUIManager.closeToastWithLoading()
            }
        }
        // Cleared whether or not a toast was closed, so a second hide call closes nothing.
        activity = null
    }
}
