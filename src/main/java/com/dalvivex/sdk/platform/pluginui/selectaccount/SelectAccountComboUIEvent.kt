package com.dalvivex.sdk.platform.pluginui.selectaccount

import com.landaren.combo.plugin.ui.AbstractComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager

abstract class SelectAccountComboUIEvent
    : AbstractComboUIEvent<SelectAccountPluginPresenter>("Login.OverseaAccountListLogin") {


    companion object {

        /**
         * 选择指定账号登录
         */
        const val ITEM_ACTION_CHOOSE = "items_action_index"

        /**
         * 删除选定的账号
         */
        const val ITEM_ACTION_DELETE = "items_delete_action_index"


        private val uiPluginPresenter: SelectAccountPluginPresenter by lazy {
            DefaultSelectAccountPluginPresenter.instance
        }

        val presenter: SelectAccountPluginPresenter
            get() {
                // A replacement event registered under this key supplies its own presenter. If
                // none is registered, or it is another type, the shared default is used.
                ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").let {
                    return if (it is SelectAccountComboUIEvent) it.lifecyclePresenter else uiPluginPresenter
                }
            }

        fun prepareUI(){
            // Only a SelectAccountComboUIEvent starts its presenter when shown: for any other screen (the SDK's own, a game-drawn one) the default presenter registers the list's elements here.
            if (ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin") !is SelectAccountComboUIEvent) presenter.onCreate()
        }
    }

    // Each event instance creates its own presenter on first access.
    override val lifecyclePresenter: SelectAccountPluginPresenter by lazy {
        SelectAccountPluginPresenter()
    }
}
