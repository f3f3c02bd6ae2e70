package com.torvinor.module.ua

import com.landaren.combo.plugin.ui.ReplaceableUIManager

/** Opens the agreement page (the default one is [ProtocolActivity]) for a new presenter. */
object ProtocolManager {
    const val INTERFACE_ID = "UserAgreement.Protocol"

    /** The user agreement alone; [isUpdate] when the user accepted an older version. */
    fun showAgreement(uid: String?, token: String?, isUpdate: Boolean) {
        show(ProtocolPresenter(uid, token, isUpdate))
    }

    internal fun show(presenter: ProtocolPresenter) {
        ReplaceableUIManager.registerDefaultInterfaceImpl(DefaultProtocolUIEvent(presenter, INTERFACE_ID))
        ReplaceableUIManager.showUserInterface(INTERFACE_ID)
    }
}
