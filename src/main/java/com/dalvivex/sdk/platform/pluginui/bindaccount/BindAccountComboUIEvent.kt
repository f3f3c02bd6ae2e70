/*
 * Defines the element ids of the Login.OverseaBindAccount interface and, in prepareUI, registers
 * six elements for it with ReplaceableUIManager, wiring back, close and link to a presenter. The
 * presenter comes from the registered event when that event is a BindAccountComboUIEvent,
 * otherwise from a shared fallback. pendingBundle is a static slot shared by all instances.
 */
package com.dalvivex.sdk.platform.pluginui.bindaccount

import android.os.Bundle
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.OSTools
import org.json.JSONObject

abstract class BindAccountComboUIEvent : AbstractComboUIEvent<BindAccountPluginPresenter>(INTERFACE_ID) {

    companion object {

        const val INTERFACE_ID: String = "Login.OverseaBindAccount"
        /**
         * Each id is prefixed with the interface id, so this one is
         * Login.OverseaBindAccount.BackButton.
         */
        const val BUTTON_BACK = "${INTERFACE_ID}.BackButton"
        const val BUTTON_CLOSE = "${INTERFACE_ID}.CloseButton"
        const val INPUT_USER_NAME = "${INTERFACE_ID}.UserNameInput"
        const val INPUT_PASSWORD = "${INTERFACE_ID}.PasswordInput"
        const val BUTTON_FORGOT_PASSWORD = "${INTERFACE_ID}.ForgotPasswordButton"
        const val BUTTON_LINK = "${INTERFACE_ID}.LinkButton"
        /**
         * The accessors only pass the value through; it lives in the companion, so one value is
         * shared by every instance.
         */
        var pendingBundle: Bundle? = null
            get() {
                return field
            }
            set(value) {
                field = value
            }

        // Fallback presenter used when the registered UI event is not a BindAccountComboUIEvent
        private val uiPluginPresenter by lazy {
            BindAccountPluginPresenter()
        }

        /**
         * Resolved on every read; an event of another type makes the safe cast yield null, so the
         * fallback is used.
         */
        val presenter: BindAccountPluginPresenter
            get() = (ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID) as? BindAccountComboUIEvent)?.lifecyclePresenter
                ?: uiPluginPresenter

        fun prepareUI() {


            val elementsManager = ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID).elementsManager()
            // Read once, so the element callbacks keep this presenter even if the registered event
            // changes afterwards.
            val presenter = presenter

            elementsManager.registerElement(
                ComboElementFactory.baseElement(
                    BUTTON_BACK,
                    { _, _ -> presenter.back() },
                    "",
                    true,
                    null
                )
            )

            elementsManager.registerElement(
                ComboElementFactory.baseElement(
                    BUTTON_CLOSE,
                    { _, _ -> presenter.close() },
                    "",
                    true,
                    null
                )
            )

            // Input fields get no-op handlers and pass a localized string as the last argument,
            // where the buttons pass null and put their text in the third.
            elementsManager.registerElement(
                ComboElementFactory.baseElement(
                    INPUT_USER_NAME,
                    { _, _ -> },
                    "",
                    true,
                    OSTools.getString("oversea_input_account")
                )
            )

            elementsManager.registerElement(
                ComboElementFactory.baseElement(
                    INPUT_PASSWORD,
                    { _, _ -> },
                    "",
                    true,
                    OSTools.getString("input_password")
                )
            )

            elementsManager.registerElement(
                ComboElementFactory.baseElement(
                    BUTTON_FORGOT_PASSWORD,
                    { _, _ -> },
                    OSTools.getString("forget_pwd"),
                    true,
                    null
                )
            )

            // Only the link button forwards the element's JSON params and callback, to
            // presenter.bind.
            elementsManager.registerElement(
                ComboElementFactory.baseElement(
                    BUTTON_LINK,
                    { params: JSONObject, callback: INormalCallback -> presenter.bind(params, callback) },
                    OSTools.getString("bind_confirm"),
                    true,
                    null
                )
            )
        }
    }

    /**
     * Each event has its own lazily built presenter, separate from the companion fallback, so
     * lookups through presenter return this one once the event is registered.
     */
    override val lifecyclePresenter: BindAccountPluginPresenter by lazy {
        BindAccountPluginPresenter()
    }
}
