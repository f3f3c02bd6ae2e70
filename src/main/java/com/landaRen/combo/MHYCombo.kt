package com.landaren.combo

import com.landaren.combo.interf.IAccountModule

/**
 * The game's entry to the SDK (its name is the one the modules import). It holds the account
 * module the start registers and the game's start parameters; the call dispatch is added by the
 * start.
 */
object MHYCombo {

    /** Parameters the game passed at start, e.g. "userAgreementWebLanguage". */
    val params: MutableMap<String, Any?> = HashMap()

    @Volatile
    var account: IAccountModule? = null

    fun accountModule(): IAccountModule? = account
}
