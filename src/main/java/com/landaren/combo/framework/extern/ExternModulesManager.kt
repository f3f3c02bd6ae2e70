package com.landaren.combo.framework.extern

/**
 * Modules outside the SDK that the game plugs in share one context with it (the channel id, ...).
 * No such module is registered in this project unless the host sets [context].
 */
object ExternModulesManager {

    /** What the SDK shares with outside modules. */
    class ComboExternContext {
        @Volatile
        var channelId: Int = 1
    }

    @Volatile
    var context: ComboExternContext? = null

    fun getComboExternContext(): ComboExternContext? = context
}
