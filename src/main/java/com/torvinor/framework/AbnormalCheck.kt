package com.torvinor.framework

import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication

/**
 * Checks, before the account SDK is initialised, that the host has done its part: registered the
 * game activity (SDKConfig.init) and supplied the settings that ConfigCenter reads.
 */
object AbnormalCheck {

    enum class AbnormalCode {
        NORMAL,
        NO_GAME_ACTIVITY,
        NO_SETTINGS
    }

    class CheckResult(val code: AbnormalCode, val msg: String)

    fun getCheckResult(): CheckResult {
        if (ComboApplication.getCurrentActivity() == null || ComboApplication.getContext() == null) {
            return CheckResult(AbnormalCode.NO_GAME_ACTIVITY, "SDK not initialised: call SDKConfig.init with the game activity first")
        }
        if (!ConfigCenter.hasSettings()) {
            return CheckResult(AbnormalCode.NO_SETTINGS, "SDK settings missing: the host supplies ${ConfigCenter.SETTINGS_ASSET}")
        }
        return CheckResult(AbnormalCode.NORMAL, "")
    }
}
