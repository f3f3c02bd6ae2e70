/*
 * Builds the verify-phone combo screen. prepareUI looks up the UI event registered for the
 * verify-phone key and resolves one presenter through getPresenter. It then registers the message,
 * phone, captcha input and button elements, and their click handlers call that presenter.
 * getPresenter prefers the presenter owned by a replacing event of this type, and otherwise falls
 * back to a lazily created shared one.
 */
package com.dalvivex.sdk.platform.pluginui.bindemail

import android.os.Bundle
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.IElementsManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig

abstract class VerifyPhoneNumberComboUIEvent : AbstractComboUIEvent<VerifyPhonePluginPresenter>("Login.OverseaVerifyPhoneNumber") {

    /**
     * Created on first access, so each event instance keeps one presenter for its whole lifetime.
     */
    private val lifecyclePresenterDelegate = lazy { VerifyPhonePluginPresenter() }

    override val lifecyclePresenter: VerifyPhonePluginPresenter get() =
            lifecyclePresenterDelegate.value

    companion object {

        var pendingBundle: Bundle? = null

        fun getPresenter(): VerifyPhonePluginPresenter {

            val delegateUIEvent = ReplaceableUIManager.getInterfaceEvent("Login.OverseaVerifyPhoneNumber")

            // A replaced UI event of this type supplies its own presenter; otherwise the shared one is used
            return when (delegateUIEvent) {
                is VerifyPhoneNumberComboUIEvent -> delegateUIEvent.lifecyclePresenter
                else -> getUiPluginPresenter()
            }
        }

        fun prepareUI() {
            val uiEvent = ReplaceableUIManager.getInterfaceEvent("Login.OverseaVerifyPhoneNumber")

            val elementsManager: IElementsManager = uiEvent.elementsManager()

            // Resolved once here, so every handler registered below is bound to this same
            // presenter, even if the registered event changes later.
            val presenter: VerifyPhonePluginPresenter = getPresenter()

            // True only when the product config has the key with a Boolean value. A missing key,
            // or a string such as "true", yields false and leaves the close button visible.
            val noSkip = if (ConfigCenter.prodConfig().config.containsKey("disable_email_bind_skip") && ConfigCenter.prodConfig().config["disable_email_bind_skip"] is Boolean) ConfigCenter.prodConfig().config["disable_email_bind_skip"] as Boolean else false

            elementsManager.registerElement(ComboElementFactory.baseElement("Login.OverseaVerifyPhoneNumber.Message", { _, _ -> }, OSTools.getString("suggest_verify_phone"), true, null))
            // The text is built once, at prepare time, from the current account's area code and
            // mobile, so later account changes do not update it.
            elementsManager.registerElement(ComboElementFactory.baseElement("Login.OverseaVerifyPhoneNumber.PhoneNumber", { _, _ -> },
                    "${OSTools.getString("tips_prefix_verify_mobile")}\n(+${SdkConfig.getInstance().currentAccountEntity?.areaCode})  ${SdkConfig.getInstance().currentAccountEntity?.mobile}", true, null))
            elementsManager.registerElement(ComboElementFactory.baseElement("Login.OverseaVerifyPhoneNumber.CaptchaInput", { _, _ -> }, "", true, OSTools.getString("input_mail_capture")))
            elementsManager.registerElement(ComboElementFactory.baseElement("Login.OverseaVerifyPhoneNumber.GetCaptchaButton", { _, _ -> presenter.getCaptcha() }, OSTools.getString("input_get_code"), true, null))
            // Only this handler forwards the callback params to the presenter; the other handlers
            // ignore both arguments.
            elementsManager.registerElement(ComboElementFactory.baseElement("Login.OverseaVerifyPhoneNumber.NextButton", { params, _ -> presenter.next(params) }, OSTools.getString("next"), true, null))

            // The close button is hidden when skipping is disabled by the product config
            elementsManager.registerElement(ComboElementFactory.baseElement("Login.OverseaVerifyPhoneNumber.CloseButton", { _, _ -> presenter.close() }, "", !noSkip, null))
            elementsManager.registerElement(ComboElementFactory.baseElement("Login.OverseaVerifyPhoneNumber.BackButton", { _, _ -> presenter.back() }, "", true, null))
        }

        /**
         * Shared fallback presenter, created lazily on the first getPresenter call that finds no
         * replacing event of this type.
         */
        private val uiPluginPresenterDelegate = lazy { VerifyPhonePluginPresenter() }

        private fun getUiPluginPresenter(): VerifyPhonePluginPresenter {
            return uiPluginPresenterDelegate.value
        }
    }
}
