/*
 * Builds the "Login.OverseaDeviceAlert" screen, which lists the account's other devices and offers
 * buttons to link an email, dismiss, close or go back. prepareUI looks up the registered UI event,
 * takes one presenter from it (or a shared fallback), and registers a message element, a
 * device-list element and four buttons. Each button's click handler calls the presenter. The
 * link-email, know and close handlers first mark the reminder as shown in SdkConfig, while the
 * back handler does not. pendingBundle is shared static state that the presenter reads when the
 * user dismisses the alert.
 */
package com.dalvivex.sdk.platform.pluginui.deviceremind

import android.os.Bundle
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.IElementsManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig

abstract class DeviceRemindComboUIEvent : AbstractComboUIEvent<DeviceRemindPluginPresenter>(
    "Login.OverseaDeviceAlert"
) {

    companion object {
        /**
         * Read by DeviceRemindPluginPresenter.pluginNotRemind under the key "device_remind_data",
         * so it must be set before the user presses the know button.
         */
        var pendingBundle: Bundle? = null
            get() = field
            set(value) {
                field = value
            }

        /**
         * Fallback presenter, created on first use and shared by every caller whose registered
         * event is not a DeviceRemindComboUIEvent.
         */
        private val uiPluginPresenter: DeviceRemindPluginPresenter by lazy { DeviceRemindPluginPresenter() }

        val presenter: DeviceRemindPluginPresenter
            get() {
                val uiEvent: DeviceRemindComboUIEvent? =
                    ReplaceableUIManager.getInterfaceEvent("Login.OverseaDeviceAlert") as? DeviceRemindComboUIEvent
                // The safe cast yields null for any other event type, and the elvis then returns
                // the companion's own presenter instead.
                return uiEvent?.lifecyclePresenter ?: uiPluginPresenter
            }

        fun prepareUI() {
            val elementsManager: IElementsManager =
                ReplaceableUIManager.getInterfaceEvent("Login.OverseaDeviceAlert").elementsManager()
            // Read once, so every click handler below calls the same presenter instance.
            val pluginPresenter = presenter

            val errorMsgElement = ComboElementFactory.baseElement(
                "Login.OverseaDeviceAlert.Message",
                { _, _ -> },
                "${OSTools.getString("other_device_title")}\n${OSTools.getString("other_device_suggest")}",
                true,
                null
            )
            elementsManager.registerElement(errorMsgElement)

            val deviceListElement = ComboElementFactory.baseElement(
                "Login.OverseaDeviceAlert.DeviceList",
                { _, _ -> },
                pluginPresenter.getDeviceList(),
                true,
                null
            )
            // rendered as a list of items
            deviceListElement.type = 1
            elementsManager.registerElement(deviceListElement)

            val linkBindEmailBtnElement = ComboElementFactory.baseElement(
                "Login.OverseaDeviceAlert.LinkEmailButton",
                { _, _ ->
                    SdkConfig.getInstance().setDeviceRemindShown(true)
                    pluginPresenter.pluginBindEmail()
                },
                OSTools.getString("bind_email_oversea"),
                true,
                null
            )
            elementsManager.registerElement(linkBindEmailBtnElement)

            val knowBtnElement = ComboElementFactory.baseElement(
                "Login.OverseaDeviceAlert.KnowButton",
                { _, _ ->
                    SdkConfig.getInstance().setDeviceRemindShown(true)
                    pluginPresenter.pluginNotRemind()
                },
                OSTools.getString("other_device_know"),
                true,
                null
            )
            elementsManager.registerElement(knowBtnElement)

            // The close and back buttons carry no text, only their click behaviour.
            val closeBtnElement = ComboElementFactory.baseElement(
                "Login.OverseaDeviceAlert.CloseButton",
                { _, _ ->
                    SdkConfig.getInstance().setDeviceRemindShown(true)
                    pluginPresenter.pluginOnClose()
                },
                "",
                true,
                null
            )
            elementsManager.registerElement(closeBtnElement)

            val backBtnElement = ComboElementFactory.baseElement(
                "Login.OverseaDeviceAlert.BackButton",
                { _, _ ->
                    pluginPresenter.pluginOnBack()
                },
                "",
                true,
                null
            )
            elementsManager.registerElement(backBtnElement)
        }
    }

    /**
     * Each event instance gets its own presenter, created lazily, and the companion's presenter
     * getter prefers it over the fallback.
     */
    override val lifecyclePresenter: DeviceRemindPluginPresenter by lazy { DeviceRemindPluginPresenter() }

}
