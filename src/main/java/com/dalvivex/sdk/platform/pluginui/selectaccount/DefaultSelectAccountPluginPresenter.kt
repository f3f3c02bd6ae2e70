package com.dalvivex.sdk.platform.pluginui.selectaccount

/**
 * The saved-account list's presenter when no game screen registers its own
 * SelectAccountComboUIEvent: one shared instance.
 */
object DefaultSelectAccountPluginPresenter {
    val instance: SelectAccountPluginPresenter by lazy { SelectAccountPluginPresenter() }
}
