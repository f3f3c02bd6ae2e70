package com.dalvivex.sdk.platform.coordinator

import com.dalvivex.sdk.platform.module.login.AutoLoginNoticePresenter
import com.dalvivex.sdk.platform.module.login.passport.PassportAutoLoginNoticePresenter
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/**
 * The loading screen shown while a cached account signs in again ("Common.Loading"). A game's
 * replacement supplies its own presenter; otherwise one shared presenter does the verification.
 */
abstract class CommonLoadingUIEvent : AbstractComboUIEvent<AutoLoginNoticePresenter>(INTERFACE_ID) {

    override val lifecyclePresenter: AutoLoginNoticePresenter by lazy { PassportAutoLoginNoticePresenter() }

    companion object {
        const val INTERFACE_ID = "Common.Loading"

        private val sharedPresenter: AutoLoginNoticePresenter by lazy { PassportAutoLoginNoticePresenter() }

        val presenter: AutoLoginNoticePresenter
            get() = (ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID) as? CommonLoadingUIEvent)
                ?.lifecyclePresenter ?: sharedPresenter

        /**
         * Verifies the first cached account while the loading screen shows; with none cached, the
         * loading screen gives way to the account login screen.
         */
        fun startVerify() {
            val presenter = presenter
            val account = presenter.getFirstAccountEntity()
            if (account != null) {
                presenter.startVerify(account)
            } else {
                ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID).closeUI()
                ReplaceableUIManager.getInterfaceEvent(AccountLoginComboUIEvent.INTERFACE_ID).showUI()
            }
        }
    }
}
