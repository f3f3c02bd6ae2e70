/*
 * Binds the "Login.Reactivation" combo UI to a reactivation presenter and registers its elements.
 * The companion decides which presenter handles clicks. It uses the registered event's
 * per-instance lifecyclePresenter when that event is a ReactivateAccountComboUIEvent, and
 * otherwise one shared, lazily built fallback. prepareUI looks the event up by the same id to add
 * the message, cancel and confirm elements.
 */
package com.dalvivex.sdk.platform.pluginui.reactivation

import android.os.Bundle
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.router.MDKOSRouter

abstract class ReactivateAccountComboUIEvent : AbstractComboUIEvent<ReactivateAccountPluginPresenter>("Login.Reactivation") {

    companion object {
        /**
         * Kept in the companion, so one value is shared by every instance of this event.
         */
        var pendingBundle: Bundle? = null

        private val uiPluginPresenterDelegate = lazy { ReactivateAccountPluginPresenter() }

        val presenter: ReactivateAccountPluginPresenter
            get() {
                // If the registered event is of another type, as? yields null and the companion
                // fallback is used.
                return (ReplaceableUIManager.getInterfaceEvent("Login.Reactivation") as? ReactivateAccountComboUIEvent)?.lifecyclePresenter
                    ?: uiPluginPresenter
            }

        fun prepareUI() {
            ReplaceableUIManager.getInterfaceEvent("Login.Reactivation").elementsManager().apply {
                // Resolved once here, so the confirm lambda keeps whichever presenter was current
                // when prepareUI ran.
                val presenter = Companion.presenter
                registerElement(
                    ComboElementFactory.baseElement(
                        "Login.Reactivation.Message",
                        { _, _ -> },
                        OSTools.getString("reactivate_accoun_notice_os"),
                        true,
                        null
                    )
                )

                registerElement(
                    ComboElementFactory.baseElement(
                        "Login.Reactivation.CancelButton",
                        { _, _ -> MDKOSRouter.backFromReactivateAccount() },
                        OSTools.getString("cancel"),
                        true,
                        null
                    )
                )

                registerElement(
                    ComboElementFactory.baseElement(
                        "Login.Reactivation.ConfirmButton",
                        { _, _ -> presenter.reactivate() },
                        OSTools.getString("reactivate_account"),
                        true,
                        null
                    )
                )
            }
        }

        private val uiPluginPresenter: ReactivateAccountPluginPresenter
            get() {
                return uiPluginPresenterDelegate.value
            }
    }

    /**
     * Each event instance builds its own presenter on first access.
     */
    private val lifecyclePresenterDelegate = lazy { ReactivateAccountPluginPresenter() }

    override val lifecyclePresenter: ReactivateAccountPluginPresenter
        get() {
            return lifecyclePresenterDelegate.value
        }
}
