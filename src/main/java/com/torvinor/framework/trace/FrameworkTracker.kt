package com.torvinor.framework.trace

import com.landaren.combo.trace.H5LogProxy

/**
 * Milestones of the game's calls through the framework (login asked, enter game, ...), recorded
 * to the H5 log with the order in which they happened.
 */
object FrameworkTracker {
    const val GAME_CALL_LOGIN = "game_call_login"
    const val USER_CHANNEL_LOGIN = "user_channel_login"
    const val COMBO_LOGIN_CANCEL = "combo_login_cancel"
    const val GAME_ENTER_GAME = "game_enter_game"
    const val GAME_ENTER_GAME_SUCCESS = "game_enter_game_success"

    private var sequence = 0

    @Synchronized
    fun log(step: String) {
        sequence++
        H5LogProxy.recordEvent(mapOf("framework_step" to step, "framework_seq" to sequence))
    }
}
