package com.landaren.combo.account.os

import android.util.Log

/** Code sent to the game when the player closes the login screens. */
const val LOGIN_CALLBACK_CANCEL = -103

/** Codes of the exit confirmation: the player chose to exit, or to stay. */
const val EXIT_CALL_BACK_SUCCESS_CODE = 0
const val EXIT_CALL_BACK_CANCEL_CODE = -1

/** Code of a logout the channel did without asking the player (the session ended). */
const val INTERNAL_CALL_BACK_TRIGGER_LOGOUT_WITHOUT_CONFIRM = 0x10001

internal fun logI(message: String) {
    Log.i("AccountModule", message)
}

/**
 * Failure codes of the account channel: those of login that mean the saved credentials are no
 * longer valid, and those of init.
 */
object ErrCode {
    const val LOGIN_FAILED_ACCESS_TOKEN_INVALID = -210
    const val LOGIN_FAILED_UID_INVALID = -211
    const val LOGIN_FAILED_ACCESS_CODE_INVALID = -212

    /** Init could not reach the config server. */
    const val INIT_FAILED_NETWORK = -1001

    /** The config server answered, but with an error or unusable config. */
    const val INIT_FAILED_CONFIG = -1002
}

/** The init codes the game receives. */
object ComboResultCode {
    const val COMBO_INIT_FAILED = -101
    const val COMBO_INIT_FAILED_NETWORK = -102
    const val COMBO_INIT_FAILED_SDK_CONFIG_ERROR = -105
}

/** Maps the channel's account codes to the codes the game receives. */
object AccountCallbackResultHelper {
    fun convertAccountCode2InitCode(code: Int): Int = when (code) {
        ErrCode.INIT_FAILED_NETWORK -> ComboResultCode.COMBO_INIT_FAILED_NETWORK
        ErrCode.INIT_FAILED_CONFIG -> ComboResultCode.COMBO_INIT_FAILED_SDK_CONFIG_ERROR
        else -> ComboResultCode.COMBO_INIT_FAILED
    }
}
