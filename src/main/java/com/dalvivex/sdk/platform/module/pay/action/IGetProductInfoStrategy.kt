package com.dalvivex.sdk.platform.module.pay.action

/** A prefetch of store prices (the game's "set products"), run by the pay proxy. */
interface IGetProductInfoStrategy {
    fun execute()
}
