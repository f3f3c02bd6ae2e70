package com.dalvivex.sdk.platform.coordinator

import android.os.Bundle
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.login.AccountLoginPresenter
import com.dalvivex.sdk.platform.module.login.passport.PassportAccountLoginPresenter
import com.dalvivex.sdk.platform.module.login.passport.PassportLoginManager
import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ComboElementFactory
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/**
 * The account login screen, "Login.OverseaAccountLogin". A game's replacement supplies its own
 * presenter; otherwise one shared presenter (the passport one when passport is on) serves it.
 */
abstract class AccountLoginComboUIEvent :
    AbstractComboUIEvent<AccountLoginPresenter>(INTERFACE_ID) {

    override val lifecyclePresenter: AccountLoginPresenter by lazy { newPresenter() }

    companion object {
        const val INTERFACE_ID = "Login.OverseaAccountLogin"

        private var pendingBundle: Bundle? = null
        // One shared presenter per stack: the stack is chosen at run time (isOpenPassport).
        private val sharedPresenters = HashMap<Boolean, AccountLoginPresenter>()

        /** A presenter of its own for a screen: the passport one when passport is on. */
        fun newPresenter(): AccountLoginPresenter =
            if (PassportOSHelper.isOpenPassport()) PassportAccountLoginPresenter() else AccountLoginPresenter()

        val presenter: AccountLoginPresenter?
            get() = (ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID) as? AccountLoginComboUIEvent)
                ?.lifecyclePresenter
                ?: synchronized(sharedPresenters) { sharedPresenters.getOrPut(PassportOSHelper.isOpenPassport()) { newPresenter() } }

        /** Extras (such as "username") for the next time the screen opens. */
        fun setPendingBundle(bundle: Bundle?) {
            pendingBundle = bundle
        }

        /** The extras set for this opening; they are handed out once. */
        fun takePendingBundle(): Bundle? = pendingBundle.also { pendingBundle = null }

        /**
         * Registers the login-method buttons, each running its sign-in on the presenter, whose
         * provider agents are set up from the init config (20: the community-app sign-in), and,
         * with passport on, the register button that opens the email register page.
         */
        fun prepareUI() {
            presenter?.initOtherLoginAgent(SdkConfig.getInstance().initConfig.supportOtherLogin())
            val manager = ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID).elementsManager()
            manager.registerElement(ComboElementFactory.baseElement("$INTERFACE_ID.GuestLoginButton",
                { _, _ -> presenter?.guestLogin() }, "", true, null))
            mapOf("GoogleLoginButton" to 4, "FacebookLoginButton" to 5, "TwitterLoginButton" to 6,
                "CommunityLoginButton" to 20)
                .forEach { (name, type) ->
                    manager.registerElement(ComboElementFactory.baseElement("$INTERFACE_ID.$name",
                        { _, _ -> presenter?.handleOnClick(type) }, "", true, null))
                }
            manager.registerElement(ComboElementFactory.baseElement("$INTERFACE_ID.RegisterButton",
                { _, _ -> if (PassportOSHelper.isOpenPassport()) PassportLoginManager.emailRegister(INTERFACE_ID) },
                OSTools.getString("register_new_account"), PassportOSHelper.isOpenPassport(), null))
        }
    }
}
