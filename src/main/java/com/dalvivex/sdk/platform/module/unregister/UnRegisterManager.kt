package com.dalvivex.sdk.platform.module.unregister

import com.dalvivex.sdk.platform.callback.UnRegisterCallback
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.config.SdkConfig

/**
 * The device's side of deleting an account: the user centre page has already deleted it on the
 * server, so this forgets it here (the saved-account row and the signed-in state).
 */
object UnRegisterManager {

    @JvmStatic
    fun unRegister(callback: UnRegisterCallback?) {
        val account = SdkConfig.getInstance().currentAccountEntity
        if (account == null) {
            callback?.onFailed(-1, "no account signed in")
            return
        }
        val dao = AccountEntityDaoImpl()
        dao.getFirstAccountEntityByUid(account.uid)?.let { dao.deleteById(it.id) }
        SdkConfig.getInstance().clearCurrentAccountEntity(true)
        callback?.onSuccess()
    }
}
