/*
 * Fills the "Login.SuccessTip" UI event with the elements shown after a login succeeds. prepareUI
 * reads the current account from SdkConfig, picks a tip text and an icon label, and registers both
 * with that event's elements manager. Each member first checks the shared m__m director, which can
 * take the call over by index and return its own result instead.
 */
package com.dalvivex.sdk.platform.coordinator

import com.landaRen.support.utils.StringUtils
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.IUILifecycle
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.constants.Icon

/**
 * The key passed up here matches the literal prepareUI hands to getInterfaceEvent, so changing one
 * without the other separates them.
 */
abstract class LoginSuccessUIEvent : AbstractComboUIEvent<IUILifecycle>("Login.SuccessTip") {

    override val lifecyclePresenter: IUILifecycle
        get() {
            val runtimeDirector = m__m
            // Unless index 0 is redirected, the event has no presenter of its own and reports
            // IUILifecycle.NONE.
            return if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as IUILifecycle
            } else IUILifecycle.NONE
        }

    companion object {
        /**
         * Static and shared by every instance and by prepareUI; while it is null, every member
         * runs its own body.
         */
        @JvmField
        var m__m: RuntimeDirector? = null

        fun prepareUI() {
            val runtimeDirector = m__m
            // This and the instance getter both test index 0 on the same m__m, so they are
            // redirected together; only the receiver passed to invocationDispatch tells them
            // apart.
            if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                return
            }
            // With no current account nothing is registered and any earlier elements stay as they
            // were.
            SdkConfig.getInstance().currentAccountEntity?.run {
                // Account type 3 is a guest account
                val tips: String = if (type == 3) {
                    OSTools.getString("guest_login_tips")
                } else {
                    // tipsAccount fills the placeholder of the tips_enter_game template through
                    // safeFormat.
                    StringUtils.safeFormat(OSTools.getString("tips_enter_game"), tipsAccount)
                }
                with(
                    ReplaceableUIManager.getInterfaceEvent("Login.SuccessTip")
                        .elementsManager()
                ) {
                    registerElement(ComboElementFactory.baseElement("Login.SuccessTip.Tip", { _, _ -> }, tips, true, null))
                    // The icon is compared for equality against each known login-method path; a
                    // null icon or any unlisted path falls through to "UserName".
                    val iconName = when (icon) {
                        Icon.getIconPath("sdk/img/login_method_email_default.png") -> "Email"
                        Icon.getIconPath("sdk/img/login_method_google_default.png") -> "Google"
                        Icon.getIconPath("sdk/img/login_method_facebook_default.png") -> "Facebook"
                        Icon.getIconPath("sdk/img/login_method_twitter_default.png") -> "Twitter"
                        Icon.getIconPath("sdk/img/login_method_guest_default.png") -> "Guest"
                        Icon.getIconPath("sdk/img/login_method_hoyolab_default.png") -> "HoYoLab"
                        else -> "UserName"
                    }
                    registerElement(ComboElementFactory.baseElement("Login.SuccessTip.AccountIcon", { _, _ -> }, iconName, true, null))
                }
            }
        }
    }
}
