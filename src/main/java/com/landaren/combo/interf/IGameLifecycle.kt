package com.landaren.combo.interf

/**
 * Told when the game's own start begins and succeeds.
 */
interface IGameLifecycle {
    fun onGameInitStart()
    fun onGameInitSuccess()
}
