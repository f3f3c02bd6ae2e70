/*
 * Sets up the guest account-binding popup: it picks the presenter that handles the popup's actions
 * and registers four elements whose click handlers call that presenter. The presenter lookup goes
 * through the interface event registered under "Login.OverseaBindAccountPopup". A
 * BindSelectComboUIEvent registered there supplies its own presenter; any other event, or none,
 * gets a shared lazy one. prepareUI reads the elements manager from that same key, so an event
 * must be registered there before it runs.
 */
package com.dalvivex.sdk.platform.pluginui.bindaccount

import android.os.Bundle
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.OSTools

abstract class BindSelectComboUIEvent : AbstractComboUIEvent<BindSelectPluginPresenter>("Login.OverseaBindAccountPopup") {

    companion object {
        var pendingBundle: Bundle? = null

        // Shared presenter used when no BindSelectComboUIEvent is registered for the popup
        private val uiPluginPresenter: BindSelectPluginPresenter by lazy { BindSelectPluginPresenter() }

         /**
          * Resolved again on every read. For example, a registered event of another type yields
          * the shared fallback, while a BindSelectComboUIEvent yields its lifecyclePresenter.
          */
         val presenter: BindSelectPluginPresenter
            get() = ReplaceableUIManager.getInterfaceEvent("Login.OverseaBindAccountPopup")
                ?.let {
                    if (it is BindSelectComboUIEvent) it.lifecyclePresenter
                    else uiPluginPresenter
                } ?: uiPluginPresenter

         /**
          * The presenter is read once as the apply receiver. Every handler below therefore calls
          * the presenter chosen at registration, even if the registered event changes later.
          */
         fun prepareUI() {
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaBindAccountPopup")
                .elementsManager().also { elementManager ->
                    presenter.apply {
                        // A message element with a no-op handler; its text is the
                        // guest_bind_account_notice string.
                        elementManager.registerElement(
                            ComboElementFactory.baseElement(
                                "Login.OverseaBindAccountPopup.Message",
                                { _, _ -> },
                                OSTools.getString("guest_bind_account_notice"),
                                true,
                                null
                            )
                        )

                        // The close button gets an empty label.
                        elementManager.registerElement(
                            ComboElementFactory.baseElement(
                                "Login.OverseaBindAccountPopup.CloseButton",
                                { _, _ -> close() },
                                "",
                                true,
                                null
                            )
                        )

                        elementManager.registerElement(
                            ComboElementFactory.baseElement(
                                "Login.OverseaBindAccountPopup.RegisterButton",
                                { _, _ -> register() },
                                OSTools.getString("register_new_account"),
                                true,
                                null
                            )
                        )

                        elementManager.registerElement(
                            ComboElementFactory.baseElement(
                                "Login.OverseaBindAccountPopup.BindAccountButton",
                                { _, _ -> bindExistingAccount() },
                                OSTools.getString("existing_account"),
                                true,
                                null
                            )
                        )
                    }
                }
        }
    }

    /**
     * Each event instance creates its own presenter on first access.
     */
    override val lifecyclePresenter: BindSelectPluginPresenter by lazy { BindSelectPluginPresenter() }
}
